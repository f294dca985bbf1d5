package app.backup;

import android.view.View;

/**
 * Shares the single backup entry this row was bound to (licensed version only).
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
        BackupActionDialog.show(this.row.adapter.app, this.entry, this.row.adapter.getContext());
    }
}
