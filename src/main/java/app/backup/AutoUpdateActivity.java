/*
 * Shows an editing screen for the market database's per-package auto-update setting. onCreate
 * reads package/setting pairs through a sqlite shell query and lists only the backup apps found in
 * that table. Packages whose value differs from the database's autoUpdateValue start out selected.
 * Saving goes through SaveChangesCallback, and either the panel's done button or action item 0
 * triggers it.
 */
package app.backup;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class AutoUpdateActivity extends Activity {
    private BackupPanel listAdapter;
    private String menuLabel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each early finish() here leaves the screen before its layout or list is built. This
        // covers an app that is not ready, a missing database and a table without the auto-update
        // column.
        if (!MainActivity.isAppReady()) {
            finish();
            return;
        }
        setContentView(R.layout.auto_update_activity);
        if (MarketDatabase.getDbPath() == null) {
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.database_none), 1);
            finish();
            return;
        }
        if (!MarketDatabase.hasAutoUpdateColumn()) {
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.auto_update_nocolumn), 1);
            finish();
            return;
        }
        String query = "SELECT " + MarketDatabase.getColumnName(MarketDatabase.Column.COLUMN_PACKAGE_NAME) + "," + MarketDatabase.getColumnName(MarketDatabase.Column.COLUMN_AUTO_UPDATE) + " FROM " + MarketDatabase.getStorageName();
        Set allPackages = new HashSet();
        Set curListPkgNames = new HashSet();
        try {
            ShellCommand result;
            // Each output line has the form "package|value". For example, "pkg|v" with v not equal
            // to autoUpdateValue adds pkg to both sets, while an equal value adds it only to
            // allPackages.
            BufferedReader cmd = (result = SqlExecutor.sqliteQuery(MarketDatabase.getDbPath(), query)).delegate.getReader();
            while (true) {
                String line = cmd.readLine();
                if (line == null) {
                    break;
                }
                ArrayList row = ShellUtils.splitByChar(line, '|');
                String pkgName = (String) row.get(0);
                boolean newAutoUpdateRuleExclude = !((String) row.get(1)).equals(MarketDatabase.getDbInfo().autoUpdateValue);
                allPackages.add(pkgName);
                if (newAutoUpdateRuleExclude) {
                    curListPkgNames.add(pkgName);
                }
            }
            cmd.close();
            result.delegate.getLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList apps = new ArrayList();
        Set selectedApps = new HashSet();
        // A backup app missing from the database table is neither listed nor selected, even if it
        // appears in curListPkgNames.
        for (AppEntry entry : MainActivity.getBackupApps()) {
            if (allPackages.contains(entry.packageName)) {
                apps.add(entry);
            }
            if (curListPkgNames.contains(entry.packageName)) {
                selectedApps.add(entry);
            }
        }
        BackupPanel.SelectionCallback callback = new SaveChangesCallback(this, apps);
        menuLabel = getString(R.string.save_changes);
        // The selection mode is ALWAYS, and the callback gets the full displayed list so it can
        // rewrite every row on save, not just the selected ones.
        listAdapter = new BackupPanel(apps, null, selectedApps, menuLabel, BackupPanel.SelectionMode.ALWAYS, false, false, true, false, false, false, false, callback);
        listAdapter.bindView(findViewById(R.id.panel), null, this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        ThemeUtils.enableHomeButton(this);
        if (!AppEntry.isHoneycombOrLater()) {
            return false;
        }
        // On Honeycomb and later, action item 0 presses the panel's done button (see
        // onOptionsItemSelected).
        ActionBarCompat.MenuItem_setShowAsAction_always(menu.add(0, 0, 0, menuLabel).setIcon(R.drawable.spinner_44_inner_holo));
        return true;
    }

    @Override
    public final void onDestroy() {
        if (listAdapter != null) {
            // The panel's observer is finished here only if onCreate got far enough to create the
            // panel.
            listAdapter.observer.finish();
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                ((Button) findViewById(R.id.done)).performClick();
                return true;
            default:
                // The home button leaves this screen and restarts the main activity instead of
                // only going back.
                if (item.getItemId() == ThemeUtils.homeButtonId) {
                    finish();
                    ActivityNavigator.restartMainActivity(this);
                    return true;
                } else {
                    return false;
                }
        }
    }
}
