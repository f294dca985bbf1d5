/*
 * Posted to the UI thread by BackupScanner when it finishes; it dismisses the scanner's progress
 * dialog, then passes the owner, target, names and APK map to AppLabelResolver.access$2200.
 */
package app.backup;

import java.util.ArrayList;
import java.util.Map;

final class ScanCompleteTask implements Runnable {
    private ArrayList names;
    private Map apkFiles;
    private BackupScanner task;

    ScanCompleteTask(BackupScanner task, ArrayList sortedList, Map apkMap) {
        this.task = task;
        names = sortedList;
        apkFiles = apkMap;
    }

    @Override
    public final void run() {
        task.progressDialog.dismiss();
        AppLabelResolver.access$2200(task.controller.owner, task.target, names, apkFiles);
    }
}
