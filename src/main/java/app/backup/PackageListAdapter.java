/*
 * Binds each row of the package selection list. Each row gets a checkbox labelled with the app and
 * tied to the shared selection set, plus an icon chosen by whether the package is in the package
 * map.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class PackageListAdapter extends InflatingArrayAdapter<AppEntry> {
    private Map packageMap;
    private BackupImportActivity activity;
    final Set selectedPackages;

    PackageListAdapter(final BackupImportActivity activity, final Context context, final int n, final List list, final Map map, final Set set) {
        super(context, 2130903066, list);
        this.activity = activity;
        this.packageMap = map;
        this.selectedPackages = set;
    }

    @Override
    public final void bindView(int n, final View view, final ViewGroup viewGroup, final boolean b) {
        final CheckBox checkBox = (CheckBox)view.findViewById(2131296336);
        final ImageView imageView = (ImageView)view.findViewById(2131296376);
        final AppEntry appEntry = this.getItem(n);
        // The position parameter n is reused to hold the icon resource once the item has been
        // read.
        if (this.packageMap.containsKey(appEntry.packageName)) {
            n = 2130837569;
        }
        else {
            n = 2130837578;
        }
        // For recycled rows, the new listener is attached before setChecked. The callback then
        // targets this item and only re-applies its existing state, rather than the old listener
        // changing the previous item's selection.
        checkBox.setOnCheckedChangeListener(new ItemCheckListener(this, appEntry));
        checkBox.setChecked(this.selectedPackages.contains(appEntry.packageName));
        checkBox.setText(appEntry.label);
        imageView.setImageResource(n);
    }
}
