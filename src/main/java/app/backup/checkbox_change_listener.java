package app.backup;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/** Links the "search all" button with the three search-field check boxes. */
final class checkbox_change_listener implements CompoundButton.OnCheckedChangeListener {
    private final CheckBox box1, box2, box3;
    private final RadioButton all;

    checkbox_change_listener(FilterDialog dialog, CheckBox box1, CheckBox box2, CheckBox box3, RadioButton all) {
        this.box1 = box1;
        this.box2 = box2;
        this.box3 = box3;
        this.all = all;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button == all) {
            // Checking "all" checks the three boxes; their own events then leave "all" checked.
            if (checked) {
                box1.setChecked(true);
                box2.setChecked(true);
                box3.setChecked(true);
            }
        } else {
            all.setChecked(box1.isChecked() && box2.isChecked() && box3.isChecked());
        }
    }
}
