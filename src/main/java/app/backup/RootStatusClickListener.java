package app.backup;

import android.app.AlertDialog;
import android.view.View;

import com.pridatia.TitaniumBackup.R;

/**
 * Root row of the overview: shows the root state and the tool in use.
 */
final class RootStatusClickListener implements View.OnClickListener {
    private final MainTabFactory tab;
    private final String rootPath;
    private final String toolText;

    RootStatusClickListener(MainTabFactory tab, String rootPath, String toolText) {
        this.tab = tab;
        this.rootPath = rootPath;
        this.toolText = toolText;
    }

    @Override
    public final void onClick(View v) {
        String root = rootPath != null ? tab.activity.getString(R.string.confirmed_rooted, rootPath) : tab.activity.getString(R.string.real_rooted);
        new AlertDialog.Builder(tab.activity).setTitle(R.string.root_required_header)
            .setMessage(root + "\n\n" + tab.activity.getString(R.string.chosen_tool) + ": " + toolText)
            .setNeutralButton(android.R.string.ok, null).show();
    }
}
