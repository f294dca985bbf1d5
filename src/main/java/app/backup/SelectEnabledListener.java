package app.backup;

import android.view.View;

/**
 * "All" button of the app selection panel: selects every item the current choice enables.
 */
final class SelectEnabledListener implements View.OnClickListener {
    private final BackupPanel panel;
    private final RadioGroupView choice;

    SelectEnabledListener(BackupPanel panel, RadioGroupView choice) {
        this.panel = panel;
        this.choice = choice;
    }

    @Override
    public final void onClick(View v) {
        for (AppEntry item : panel.items) {
            if (BackupPanel.isItemEnabled(panel, item, choice)) panel.selected.add(item);
        }
        panel.sortItems();
        panel.adapter.notifyDataSetChanged();
    }
}
