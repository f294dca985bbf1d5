/*
 * Records a checkbox toggle in a FilterDialog.LabelGroup. The value this box was created for is
 * marked checked or unchecked through setValueChecked. ScanResultUpdater attaches one listener per
 * value box it adds.
 */
package app.backup;

import android.widget.CompoundButton;

final class OptionCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private ScanResultUpdater updater;
    private FilterDialog.LabelGroup labelGroup;
    private String label;

    OptionCheckedListener(ScanResultUpdater scanResultUpdater, FilterDialog.LabelGroup labelGroup2, String label2) {
        this.updater = scanResultUpdater;
        this.labelGroup = labelGroup2;
        this.label = label2;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean flag) {
        this.labelGroup.setValueChecked(this.label, flag);
    }
}
