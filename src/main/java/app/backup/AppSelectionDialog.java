package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * A dialog hosting an app selection panel; it closes once the selection is confirmed.
 */
public final class AppSelectionDialog extends Dialog {
    private final BackupPanel panel;
    private final String title;

    public AppSelectionDialog(ArrayList<AppEntry> items, Map<AppEntry, String> labels, Set<AppEntry> selected, String title,
            String confirmLabel, int mode, boolean showSecondaryList, boolean showActions, boolean sortable, boolean showGroups,
            boolean showSearchRow, boolean showExtraCheckBox, boolean showFilterCheckBox, boolean cancelable, Context context,
            BackupPanel.SelectionCallback callback) {
        super(context);
        this.panel = new BackupPanel(items, labels, selected, confirmLabel, mode, showSecondaryList, showActions, sortable,
            showGroups, showSearchRow, showExtraCheckBox, showFilterCheckBox, callback);
        this.title = title;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        setContentView(R.layout.auto_update_activity);
        panel.bindView(findViewById(android.R.id.content), new DismissRunnable(this), getContext());
        // A dialog has no action bar to confirm from, so its done button stays.
        findViewById(R.id.done).setVisibility(android.view.View.VISIBLE);
    }
}
