/*
 * Background thread that reads the chosen backup through readBackup with a FileEntryCallback and
 * treats the result as a list of entry paths. A null result shows the error dialog instead.
 * Otherwise it collects package names, skipping "android", records each package's file under type
 * "a", logs them and posts both to the UI thread in a RemoveSelectedTask.
 */
package app.backup;

import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PackageListLoader extends Thread
{
    final BackupImportActivity activity;
    final Uri backupUri;
    final ProgressDialog progressDialog;
    
    PackageListLoader(final BackupImportActivity activity, final Uri backupUri, final ProgressDialog progressDialog) {
        super();
        this.activity = activity;
        this.backupUri = backupUri;
        this.progressDialog = progressDialog;
    }
    
    @Override
    public final void run() {
        final List<String> result = (List<String>)this.activity.readBackup(this.backupUri, new FileEntryCallback(this));
        if (result == null) {
            this.activity.runOnUiThread(new ErrorDialogTask(this));
            return;
        }
        final Set<String> set = new HashSet<String>();
        final Map<String, String> hashMap = new HashMap<String, String>();
        // entries look like "apps/<package>/<type>/<file>"; type "a" holds the APK
        for (final String s : result) {
            if (!s.startsWith("apps/")) {
                continue;
            }
            // Example: "apps/com.x/a/base.apk" gives the package "com.x"; the next slash follows
            // "a", so the map value is "base.apk".
            int index = s.indexOf('/', "apps/".length());
            final String substring = s.substring("apps/".length(), index);
            if (substring.equals("android")) {
                continue;
            }
            // The set removes duplicate packages, while a later "a" entry for the same package
            // replaces the earlier map value.
            set.add(substring);
            index++;
            final int nextIndex;
            if ((nextIndex = s.indexOf('/', index)) != -1 && s.substring(index, nextIndex).equals("a")) {
                hashMap.put(substring, s.substring(nextIndex + 1));
            }
        }
        for (final String s2 : set) {
            final String s3 = hashMap.get(s2);
            String concat = "(none)";
            if (s3 != null) {
                concat = s3;
            }
            Log.i(BackupImportActivity.TAG, "Package \"" + s2 + "\": APK = " + concat);
        }
        // The set and map are built on this thread and handed over only through the UI-thread
        // task.
        this.activity.runOnUiThread(new RemoveSelectedTask(this, set, hashMap));
    }
}
