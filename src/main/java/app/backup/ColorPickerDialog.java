package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Picks one colour of a fixed palette, shown as coloured swatches. */
final class ColorPickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {
    interface ColorListener {
        void onColorSelected(int color);
    }

    private static final int[] COLORS = { 0xffff0000, 0xffff8000, 0xffffff00, 0xff80ff00, 0xff00ff00, 0xff00ff80, 0xff00ffff, 0xff0080ff,
            0xff0000ff, 0xff8000ff, 0xffff00ff, 0xffff0080, 0xffffffff, 0xff808080 };
    private final ColorListener listener;

    ColorPickerDialog(Context context, ColorListener listener, int color) {
        super(context);
        this.listener = listener;
        CharSequence[] swatches = new CharSequence[COLORS.length];
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < COLORS.length; i++) {
            SpannableString s = new SpannableString("\u2588\u2588\u2588\u2588\u2588\u2588");
            s.setSpan(new ForegroundColorSpan(COLORS[i]), 0, s.length(), 0);
            swatches[i] = s;
        }
        list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, swatches));
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) list.setItemChecked(i, true);
        }
        list.setOnItemClickListener(this);
        setView(list);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onColorSelected(COLORS[position]);
        dismiss();
    }
}
