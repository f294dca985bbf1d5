package app.backup;

import android.app.AlertDialog;
import android.view.View;

import com.pridatia.TitaniumBackup.R;

/** Long press on a row of the panel: offers to select or deselect every item up to it or from it on. */
final class BackupItemLongClickListener implements View.OnLongClickListener {
    final AppListAdapter host;
    final int index;

    BackupItemLongClickListener(AppListAdapter host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final boolean onLongClick(View view) {
        new AlertDialog.Builder(host.context).setItems(R.array.range_selection_names, new SelectionClickListener(this)).show();
        return true;
    }
}
