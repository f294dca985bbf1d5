package app.backup;

import android.view.View;

/**
 * Opens the action dialog for the single backup entry this row was bound to.
 */
final class ShowDetailsListener implements View.OnClickListener {
    private ArchiveCache.ArchiveEntry entry;
    private ItemRow row;

    ShowDetailsListener(final ItemRow row, final ArchiveCache.ArchiveEntry entry) {
        this.row = row;
        this.entry = entry;
    }

    @Override
    public final void onClick(final View view) {
        BackupActionDialog.showSizeDialog(this.row.adapter.app, this.entry, this.row.adapter.getContext());
    }
}
