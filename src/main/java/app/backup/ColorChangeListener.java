/*
 * Stores a color picked in ColorPickerDialog into the owning LabelDialog's count field.
 */
package app.backup;

final class ColorChangeListener implements ColorPickerDialog.ColorListener {
    private ColorPickClickListener picker;

    ColorChangeListener(ColorPickClickListener colorPickClickListener) {
        this.picker = colorPickClickListener;
    }

    @Override
    public final void onColorSelected(int i) {
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF336699 is stored as 0x336699.
        this.picker.owner.count = i & 16777215;
    }
}
