/*
 * Handles picking a saved filter to delete from a list dialog. The chosen NamedItem's size field
 * holds the filter's row id. Deletion is refused, with a toast, if a row in the schedule
 * database's channels table references that id, or if one of four backup-label preferences parses
 * to the same id. Otherwise the row is removed from the filters table, dialog state that points at
 * it is reset, a settings backup is triggered and a confirmation toast is shown.
 */
package app.backup;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;

final class FilterDeleteClickListener implements DialogInterface.OnClickListener {
    private BaseFilterDialog parent;
    private ArrayAdapter arrayAdapter;

    FilterDeleteClickListener(BaseFilterDialog baseFilterDialog, ArrayAdapter arrayAdapter2) {
        this.parent = baseFilterDialog;
        this.arrayAdapter = arrayAdapter2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped position, so it indexes the adapter directly.
        NamedItem namedItem = (NamedItem) this.arrayAdapter.getItem(which);
        SQLiteDatabase scheduleDb = new ScheduleDbHelper(this.parent.host.filterDialog.getContext()).getReadableDatabase();
        // The id is concatenated into the selection. One matching row is enough, so only the first
        // moveToNext result matters.
        Cursor channels = scheduleDb.query("channels", new String[]{"_id"}, "filterByFilterId = " + namedItem.size, null, null, null, null);
        boolean linkedToSchedule = channels.moveToNext();
        channels.close();
        scheduleDb.close();

        Long backupId;
        if (linkedToSchedule) {
            ToastHelper.showToast(ToastHelper.appContext.getString(2131166288), 1);
        } else
            if ((backupId = ChannelMap.parseIdOrNull(PrefUtils.getTicloudBackupLabels(this.parent.host.preferences))) != null && backupId.longValue() == namedItem.size) {
                ToastHelper.showToast(this.parent.host.filterDialog.getContext().getString(2131166305, this.parent.host.filterDialog.getContext().getString(2131166488)), 1);
            } else
                if ((backupId = ChannelMap.parseIdOrNull(PrefUtils.getDropboxBackupLabels(this.parent.host.preferences))) != null && backupId.longValue() == namedItem.size) {
                    ToastHelper.showToast(this.parent.host.filterDialog.getContext().getString(2131166305, this.parent.host.filterDialog.getContext().getString(2131165632)), 1);
                } else
                    if ((backupId = ChannelMap.parseIdOrNull(PrefUtils.getBoxBackupLabels(this.parent.host.preferences))) != null && backupId.longValue() == namedItem.size) {
                        ToastHelper.showToast(this.parent.host.filterDialog.getContext().getString(2131166305, this.parent.host.filterDialog.getContext().getString(2131166238)), 1);
                    } else
                        if ((backupId = ChannelMap.parseIdOrNull(PrefUtils.getGdriveBackupLabels(this.parent.host.preferences))) != null && backupId.longValue() == namedItem.size) {
                            ToastHelper.showToast(this.parent.host.filterDialog.getContext().getString(2131166305, this.parent.host.filterDialog.getContext().getString(2131166306)), 1);
                        } else {
                            // Reached only when neither a schedule nor any of the four preferences
                            // references the id.
                            SQLiteDatabase writableDatabase = new FilterDatabaseHelper(this.parent.host.filterDialog.activity).getWritableDatabase();
                            writableDatabase.delete("filters", "_id = ?", new String[]{Long.toString(namedItem.size)});
                            writableDatabase.close();
                            // Drops the active filter when its sortKey equals the deleted id. The
                            // null checks come first.
                            if (this.parent.host.filterDialog.currentFilter != null && this.parent.host.filterDialog.currentFilter.sortKey != null && this.parent.host.filterDialog.currentFilter.sortKey == namedItem.size) {
                                this.parent.host.filterDialog.currentFilter = null;
                            }
                            // When the host's original settings carry the deleted id, they are
                            // saved again through saveAsCustomFilter.
                            if (this.parent.host.original.sortKey != null && this.parent.host.original.sortKey == namedItem.size) {
                                FilterDialog.saveAsCustomFilter(this.parent.host.filterDialog, this.parent.host.original);
                            }
                            // Called only on the successful-delete path, after the filters
                            // database has been closed.
                            SettingsBackupHelper.backupOrDelete(this.parent.host.filterDialog.getContext());
                            ToastHelper.showToast(this.parent.host.filterDialog.activity.getString(2131166283, namedItem.path), 0);
                        }
    }
}
