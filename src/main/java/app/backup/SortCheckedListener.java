package app.backup;

import android.widget.CompoundButton;

/**
 * The panel's "inverse order" box: re-sorts the list when toggled.
 */
final class SortCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final BackupPanel panel;

    SortCheckedListener(BackupPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        panel.sortItems();
        panel.adapter.notifyDataSetChanged();
    }
}
