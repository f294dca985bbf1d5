/*
 * Background thread that downloads the change log, turns its lines into ChangeLogEntry items and
 * posts them to the activity's UI thread. Lines starting with "Version " become version headers
 * and lines starting with "- " become bullets; all other lines are skipped. Once the activity's
 * versionLimit is passed, a limit notice is added and reading stops. An I/O error replaces
 * whatever was parsed with three error entries.
 */
package app.backup;

import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import app.backup.ChangeLogActivity.ChangeLogEntry;
import app.backup.ChangeLogActivity.EntryType;

final class ChangeLogFetcher extends Thread {
    final ChangeLogActivity activity;
    final ProgressBar progressBar;
    /**
     * Row to scroll back to. It is reached through this fetcher, which is handed to
     * ShowListRunnable.
     */
    final int scrollPosition;

    ChangeLogFetcher(ChangeLogActivity changeLogActivity, ProgressBar progressBar, int i) {
        this.activity = changeLogActivity;
        this.progressBar = progressBar;
        this.scrollPosition = i;
    }

    @Override
    public final void run() {
        ArrayList arrayList = new ArrayList();
        try {
            // The setting changeLogUrl points at another copy of the change log.
            String url = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("changeLogUrl",
                    "https://updates.example/android/titanium_backup_changelog.txt");
            // Wraps the connection's byte stream in a reader that uses the platform default
            // charset. A network failure here lands in the IOException handler.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(url).openConnection().getInputStream()));
            try {
            // Counts the version headers seen so far.
            int i = 0;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.startsWith("Version ")) {
                    // A limit of 0 means all versions are shown.
                    if (this.activity.versionLimit != 0) {
                        // Example with limit 4: headers one to four are added, and the fifth makes
                        // i 5, so the limit notice is added instead and the loop ends. No fifth
                        // header or its bullets appear.
                        i++;
                        if (i > this.activity.versionLimit) {
                            arrayList.add(new ChangeLogEntry(EntryType.LIMIT, this.activity.getString(R.string.changelog_info_maxitem)));
                            break;
                        }
                    }
                    // substring(8) drops the 8-character "Version " prefix, so "Version 6.0" gives
                    // "6.0".
                    arrayList.add(new ChangeLogEntry(EntryType.VERSION, readLine.substring(8)));
                } else if (readLine.startsWith("- ")) {
                    // substring(2) drops the "- " prefix.
                    arrayList.add(new ChangeLogEntry(EntryType.BULLET, readLine.substring(2)));
                }
            }
            } finally {
                // Closing in finally releases the stream both after a normal end and when readLine
                // throws.
                bufferedReader.close();
            }
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked and ends the thread.
            throw new RuntimeException(e);
        } catch (IOException e2) {
            Log.e(ChangeLogActivity.TAG, "Error while fetching the ChangeLog.", e2);
            // Clearing drops the entries parsed before the failure, so only the error entries are
            // posted.
            arrayList.clear();
            arrayList.add(new ChangeLogEntry(EntryType.VERSION, this.activity.getString(R.string.changelog_error_generic1)));
            arrayList.add(new ChangeLogEntry(EntryType.BULLET, this.activity.getString(R.string.changelog_error_generic2)));
            arrayList.add(new ChangeLogEntry(EntryType.ERROR, this.activity.getString(R.string.changelog_error_generic3)));
        }
        // The list is built on this thread and handed over once, after parsing has finished.
        this.activity.runOnUiThread(new ShowListRunnable(this, arrayList));
    }
}
