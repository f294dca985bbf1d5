/*
 * Opens an app picker for the label being edited, with the packages in selectedLabels already
 * checked. It indexes a copy of MainActivity.getApps() by package name and turns each selected
 * name into its AppEntry. For any name that no listed app has, it adds a placeholder entry at the
 * top of the copy. LabelSelectionListener then writes the picker's result back into the same
 * selectedLabels set.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class LabelPickerClickListener implements View.OnClickListener {
    final Set selectedLabels;
    private LabelDialog owner;

    LabelPickerClickListener(LabelDialog labelDialog, Set set) {
        this.owner = labelDialog;
        this.selectedLabels = set;
    }

    @Override
    public final void onClick(View view) {
        // Copying keeps the placeholders added below out of the list that MainActivity returns.
        ArrayList arrayList = new ArrayList(MainActivity.getApps());
        HashMap hashMap = new HashMap();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            AppEntry appInfo = (AppEntry) it.next();
            // If two entries share a package name, the later one wins.
            hashMap.put(appInfo.packageName, appInfo);
        }
        HashSet hashSet = new HashSet();
        for (String str : (Set<String>) this.selectedLabels) {
            AppEntry appInfo2 = (AppEntry) hashMap.get(str);
            if (appInfo2 == null) {
                // Package not in the app list: add a placeholder entry for it.
                appInfo2 = new AppEntry(str, false, this.owner.getContext().getPackageManager());
                appInfo2.name = str;
                appInfo2.label = str;
                // Each placeholder is inserted at index 0, so with several unknown names the last
                // one processed ends up first.
                arrayList.add(0, appInfo2);
            }
            hashSet.add(appInfo2);
        }
        new AppSelectionDialog(arrayList, null, hashSet, this.owner.getContext().getString(R.string.dialog_pickapps_title_required, this.owner.label.name), this.owner.getContext().getString(R.string.dialog_pickapps_message_label), BackupPanel.SelectionMode.ALWAYS, false, true, true, false, false, false, false, false, this.owner.getContext(), new LabelSelectionListener(this)).show();
    }
}
