package app.backup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A radio group (inflated from layouts) that keeps the checked id readable and reports changes
 * to its own listener type.
 */
public class RadioGroupView extends RadioGroup {
    public int checkedId = -1;
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onRemovalChecked(RadioGroupView group, int checkedId);
    }

    public RadioGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int id) {
                checkedId = id;
                if (listener != null) listener.onRemovalChecked(RadioGroupView.this, id);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkedId = getCheckedRadioButtonId();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }
}
