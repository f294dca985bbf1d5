/*
 * Saves the auto-update screen's selection back to the market database as one SQL transaction. It
 * then clears the vending cache, reports completion and closes the activity.
 */
package app.backup;

import java.io.IOException;
import java.util.ArrayList;

final class SaveChangesCallback implements BackupPanel.SelectionCallback {
    private AutoUpdateActivity activity;
    private ArrayList packages;

    SaveChangesCallback(AutoUpdateActivity activity, ArrayList packages) {
        this.activity = activity;
        this.packages = packages;
    }

    @Override
    public final void onSelectionChanged(ArrayList<AppEntry> selectedList, boolean isPrefixChecked, boolean isSuffixChecked, int rule, boolean isRegexChecked, String regex, boolean isReversed) {
        {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN TRANSACTION;");
            // Every displayed package is written with false first and the selected subset with
            // true afterwards. Selected packages therefore end up with the later value, and all of
            // it runs inside the single BEGIN/COMMIT.
            MarketDatabase.appendUpdateSql(sb, this.packages, false);
            MarketDatabase.appendUpdateSql(sb, selectedList, true);
            sb.append("COMMIT;");
            // The script runs through compareWithTempCopy on the database path, and the cache is
            // cleared only after that call returns.
            SqlExecutor.compareWithTempCopy(MarketDatabase.getDbPath(), sb.toString(), this.activity);
            MarketDatabase.clearVendingCache();
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.save_finished), 1);
        }
        this.activity.finish();
    }
}
