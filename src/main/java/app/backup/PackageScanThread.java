/*
 * Background thread that prepares the shell environment and then works through each package name
 * stored under one label id. For each package it looks up the first backup file and, if one
 * exists, passes it with the package to BackupOps.removeOldApk.
 */
package app.backup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public final class PackageScanThread extends Thread {
    private Context context;
    private String entryId;

    public PackageScanThread(final Context context, final String entryId) {
        this.context = context;
        this.entryId = entryId;
    }

    @Override
    public final void run() {
        StorageUtils.initBusybox(this.context);
        AppContext.detectSu();

        final PackageManager pm = this.context.getPackageManager();

        // entryId must be a decimal label id; otherwise Long.parseLong throws
        // NumberFormatException and the thread ends.
        final ArrayList packageNames = LabelStore.getPackageNames(Long.parseLong(this.entryId), this.context);

        for (final Object item : packageNames) {
            final String packageName = (String)item;

            final AppEntry packageEntry = new AppEntry(packageName, false, pm);
            final ListMenu backupFile = packageEntry.getBackupFile(0);

            if (backupFile != null)
                BackupOps.removeOldApk(packageEntry, false, backupFile.file.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(this.context));
        }
    }
}
