/*
 * Shows the installed apps listed in the market app's database in a multi-selection dialog,
 * pre-checked by their stored auto-update flag. onCreate finishes early, with a toast where a
 * feature is missing, unless MainActivity is loaded, the database exists and it supports
 * auto-update. It then reads the package name and auto-update flag of every row through
 * SqliteCommand and keeps the apps from MainActivity.getApps() that appear in that table. It hands
 * them, with the checked set, to MultiSelectionDialog and an AutoUpdateSelectionListener;
 * onDestroy closes the dialog.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.os.Bundle;

import com.pridatia.TitaniumBackup.device.AppInfo;
import com.pridatia.TitaniumBackup.util.MarketColumn;
import com.pridatia.TitaniumBackup.util.MarketDatabase;
import com.pridatia.TitaniumBackup.util.RowParser;
import com.pridatia.TitaniumBackup.util.ShellCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class MarketAutoUpdatesActivity extends Activity {
    private MultiSelectionDialog autoUpdateDialog;

    @Override
    public final void onCreate(final Bundle state) {
        super.onCreate(state);

        if (!MainActivity.isLoaded()) {
            finish();
            return;
        }

        this.setContentView(R.layout.batch_confirm_dialog);

        if (MarketDatabase.getDatabase() == null) {
            ToastUtil.show(R.string.this_feature_requires_android_market, 1);
            finish();
            return;
        }
        if (!MarketDatabase.hasAutoUpdateSupport()) {
            ToastUtil.show(R.string.market_has_no_auto_update_support, 1);
            finish();
            return;
        }

        // Column and table names come from MarketDatabase, so the statement reads those two
        // columns of every row.
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(MarketDatabase.getColumnName(MarketColumn.COLUMN_PACKAGE_NAME));
        sql.append(",");
        sql.append(MarketDatabase.getColumnName(MarketColumn.COLUMN_AUTO_UPDATE));
        sql.append(" FROM ");
        sql.append(MarketDatabase.getTableName());

        final Set installedPackages = new HashSet();
        final Set remotePackages = new HashSet();
        try {
            final ShellCommand shell = SqliteCommand.run(MarketDatabase.getDatabase(), sql.toString());
            final BufferedReader output = shell.getOutput();

            String line;
            while ((line = output.readLine()) != null) {
                // Tokens follow the SELECT order: index 0 is the package name and index 1 the
                // auto-update value.
                final ArrayList tokens = RowParser.split(line);
                final String packageName = (String) tokens.get(0);
                // Any value other than the schema's off value counts as enabled, so every enabled
                // package is also in installedPackages.
                final boolean autoUpdateEnabled = !((String) tokens.get(1)).equals(MarketDatabase.getSchema().autoUpdateOffValue);
                installedPackages.add(packageName);
                if (autoUpdateEnabled) {
                    remotePackages.add(packageName);
                }
            }

            output.close();
            shell.finish();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final ArrayList theList = new ArrayList();
        final Set initiallyCheckedList = new HashSet();
        for (final Object _installed: MainActivity.getApps()) {
            final AppInfo installed = (AppInfo) _installed;
            // Apps missing from the market table are left out, and the checked set is always a
            // subset of the list.
            if (installedPackages.contains(installed.packageName)) {
                theList.add(installed);
            }
            if (remotePackages.contains(installed.packageName)) {
                initiallyCheckedList.add(installed);
            }
        }

        final AutoUpdateSelectionListener listener = new AutoUpdateSelectionListener(this, theList);

        final String title = this.getString(R.string.save_auto_update_settings);
        autoUpdateDialog = new MultiSelectionDialog(theList, null, initiallyCheckedList, title, false, false, false, true, listener);
        autoUpdateDialog.show(this.findViewById(R.id.top_level_thing), null, this);
    }

    @Override
    public final void onDestroy() {
        // Null when onCreate returned before creating the dialog.
        if (autoUpdateDialog != null) {
            autoUpdateDialog.close();
        }
        super.onDestroy();
    }
}
