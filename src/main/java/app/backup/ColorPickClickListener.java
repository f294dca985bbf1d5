/*
 * Opens a ColorPickerDialog seeded with the label dialog's current color, and ColorChangeListener
 * writes the pick back.
 */
package app.backup;

import android.view.View;

final class ColorPickClickListener implements View.OnClickListener {
    final LabelDialog owner;

    ColorPickClickListener(LabelDialog labelDialog) {
        this.owner = labelDialog;
    }

    @Override
    public final void onClick(View view) {
        ColorChangeListener colorChangeListener = new ColorChangeListener(this);
        // OR with 0xFF000000 makes the stored RGB value fully opaque, so 0x336699 becomes
        // 0xFF336699.
        new ColorPickerDialog(this.owner.getContext(), colorChangeListener, this.owner.count | -16777216).show();
    }
}
