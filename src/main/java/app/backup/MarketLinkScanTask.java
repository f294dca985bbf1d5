/*
 * Background scan that finds installed apps lacking a stored market record and tries to recover
 * one from their backup archives. It picks apps with packageInfo, skipping system apps unless
 * includeAll is set, and shows a wait dialog. It then checks each candidate's archives for a
 * descriptor that matches the installed version code and is marked as market. Every candidate goes
 * into a map, with either the recovered options or null. The map is handed to
 * BackupSelectionActivity through a static field before that activity is started; an empty map
 * ends with a toast instead.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

final class MarketLinkScanTask extends DeferredTask {
    private MarketLinkRecovery recovery;
    private boolean includeAll;
    private Activity activity;

    MarketLinkScanTask(MarketLinkRecovery recovery, boolean includeAll, Activity activity) {
        super();
        this.recovery = recovery;
        this.includeAll = includeAll;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        for(final AppEntry app : MainActivity.getAllApps()) {
            // Apps without packageInfo are skipped because their versionCode is read below.
            if(app.packageInfo != null && (!app.isSystemApp() || includeAll == true)) {
                apps.add(app);
            }
        }
        final Context context = activity;
        owner.show(context.getString(R.string.mlinkr_title), context.getString(R.string.mlinkr_wait), -1, null, context);
        // Package names that already have a record; those apps are left out of the map.
        Set<String> existingRecords = MarketDatabase.getAllPackageNames();
        // Build hashmap of apps with no backed up market links
        final HashMap<AppEntry,Map> map = new HashMap<AppEntry,Map>();
        for(final AppEntry app : apps) {
            if(!existingRecords.contains(app.packageName)) {
                final int versionCode = app.packageInfo.versionCode;
                // Look for any recoverable archive
                final SortedMap<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(app.packageName);
                Map recoveredOptions = null;
                // Archives are checked in ascending key order, and the first match wins.
                for(final Long archiveId : archives.keySet()) {
                    final ArchiveCache.ArchiveEntry archive = archives.get(archiveId);
                    final PropertyCache descriptor = ArchiveCache.getDescriptor(archive);
                    // Archives without a readable descriptor are skipped.
                    if(descriptor == null) {
                        continue;
                    }
                    final Integer versionCodeRaw = ActivityNavigator.parseIntOrNull(descriptor.getValue("app_version_code"));
                    // The null check must come first because == unboxes the Integer, so a missing
                    // or unparsable version code skips the archive. A match needs the installed
                    // version code and market set to "1".
                    if(versionCodeRaw != null && versionCodeRaw == versionCode && "1".equals(descriptor.getValue("market"))) {
                        recoveredOptions = AddonInstaller.getMarketOptions(descriptor);
                        break;
                    }
                }
                if(recoveredOptions != null) {
                    Log.i(MarketLinkRecovery.TAG, "Found recoverable market link for: " + app.packageName + " (" + app.label + ")");
                    map.put(app, recoveredOptions);
                } else {
                    Log.i(MarketLinkRecovery.TAG, "Did not find any recoverable market link for: " + app.packageName + " (" + app.label + ")");
                    // Apps with no recoverable link still get an entry, with a null value.
                    map.put(app, null);
                }
            }
        }
        owner.handler.post(new DismissDialogTask(owner));
        // The map is empty only when there were no candidates or every candidate already had a
        // record.
        if(map.isEmpty() == true) {
            final String message = activity.getString(R.string.mlinkr_not_needed);
            owner.showToast(message, 3, null);
            // The owner is released on both exit paths, after its toast.
            owner.release();
            return;
        }
        // The map is passed through this static field; the intent below carries no extras.
        BackupSelectionActivity.pendingItems = map;
        final String message = activity.getString(R.string.mlinkr_pending_actions, map.size());
        owner.showToast(message, 3, BackupSelectionActivity.class);
        owner.release();
        // Open backup selection activity
        final Intent intent = new Intent(activity, BackupSelectionActivity.class);
        activity.startActivity(intent);
    }
}
