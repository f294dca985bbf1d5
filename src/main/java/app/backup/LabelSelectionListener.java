/*
 * Replaces the contents of the picker's selectedLabels set with the package names of the apps
 * chosen in the dialog; the other callback values are ignored.
 */
package app.backup;

import java.util.ArrayList;
import java.util.Iterator;

final class LabelSelectionListener implements BackupPanel.SelectionCallback {
    private LabelPickerClickListener picker;

    LabelSelectionListener(LabelPickerClickListener labelPickerClickListener) {
        this.picker = labelPickerClickListener;
    }

    @Override
    public final void onSelectionChanged(ArrayList<AppEntry> arrayList, boolean z, boolean z2, int i, boolean z3, String str, boolean z4) {
        // The set is cleared in place, so its other holders see the new choice. An empty selection
        // leaves it empty.
        this.picker.selectedLabels.clear();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            AppEntry appInfo = (AppEntry) it.next();
            this.picker.selectedLabels.add(appInfo.packageName);
        }
    }
}
