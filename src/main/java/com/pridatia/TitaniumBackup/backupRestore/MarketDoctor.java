package com.pridatia.TitaniumBackup.backupRestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MarketDoctorConfirmActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.MarketDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;

/**
 *    This class has only one task.  It looks for apk's that do not appear in the market but should,
 * and offers to give them a market link.
 * <li>Once this class has finished examining backup archives, we launch {@link MarketDoctorConfirmActivity}
 * 
 */
public final class MarketDoctor {

	/** constructor */
	public MarketDoctor(
			final NotifChannel notifChannel,
			final Activity parentActivity, final Handler mHandler) {
		// All scanning runs as a task; if another task is in progress, nothing runs and the user
		// is told below.
		final boolean success = (new TestService(mHandler)).runTask(new TaskRunnable() {
			@Override
			public void run() {
				// --- make a list of user apps that we are going to scan ---
				final ArrayList<MyAppInfo> allSystemApps = new ArrayList<MyAppInfo>();
				// Only installed user apps are scanned, despite the list's name.
				for (MyAppInfo appInfo : MainActivity.getListElems_all()) {
					if (appInfo.appExists()) {
						if (appInfo.isUserApp()) {
							allSystemApps.add(appInfo);
						}
					}
				}

				// --- scan them all and fill a dict ---
				notifChannel.notify_startProgress(parentActivity.getString(R.string.please_wait), allSystemApps.size(), null, parentActivity);
				int step=0;
				final Map<MyAppInfo, Map<String, String>> recoverableLinks = new HashMap<MyAppInfo, Map<String, String>>();
				for (MyAppInfo appInfo : allSystemApps) {
					// Post-increment: the first update reports 0 and the last reports size minus
					// one.
					notifChannel.notify_updateProgress(parentActivity.getString(R.string.Scanning), appInfo.appGuiLabel, step++);
					final Map<String, String> record = MarketDB.readRecord(appInfo.packageName);
					// Only apps with no current market record are candidates for recovery.
					if (record == null) {
						final int appVersion_current = appInfo.pkgInfo.versionCode;

						// --- Iterate over the archives to find a market link
						Map<String, String> marketRecord_fromBackup = null;
						final SortedMap<Calendar, BackupArchives.ArchiveEntry> entries = BackupArchives.getArchiveFilesForPackage(appInfo.packageName);
						// Archives are visited in the map's sort order; the first match wins.
						for (final Calendar cal : entries.keySet()) {
							final BackupArchives.ArchiveEntry entry = entries.get(cal);
							final Properties props = BackupArchives.getPropertiesForArchive(entry);
							if (props == null) { continue; }
							final String version_code = (String) props.get("app_version_code");
							if (version_code == null) { continue; }
							// A non-numeric version code throws NumberFormatException and ends the
							// whole scan.
							final int appVersion_archive = Integer.parseInt(version_code);
							// Only an archive of exactly the installed version is used, so the
							// link belongs to the same APK.
							if (appVersion_archive != appVersion_current) { continue; }
							if ("1".equals(props.get("market"))) {
								marketRecord_fromBackup = HighLevel.properties_to_marketRecord(props);
								break;
							}
						}

						// --- if we found a market link, add it to the dict
						if (marketRecord_fromBackup != null) {
							Log.i(MarketDoctor.class.getName(), "Found recoverable market link for: "+appInfo.packageName+" ("+appInfo.appGuiLabel+")");
							recoverableLinks.put(appInfo, marketRecord_fromBackup);
						}
					}
				}
				notifChannel.notify_closeProgress();
				
				// --- if the dict is still empty => we couldn't find anything.  Too bad.
				if (recoverableLinks.isEmpty()) {
					notifChannel.notify_finish(
							parentActivity.getString(R.string.market_doctor_found_no_recoverable_market_link),
							null);
				} else {
					
					// --- Otherwise, we update the static data in the confirmation activity: ---
					MarketDoctorConfirmActivity.allRecoverableLinks = recoverableLinks;
	
					// --- Show a notification for launching that activity: ---
					notifChannel.notify_finish(
							parentActivity.getString(R.string.market_doctor_found_X_recoverable_links, recoverableLinks.size()),
							MarketDoctorConfirmActivity.class);
					
					// --- Finally, launch the activity ---
					final Intent myIntent = new Intent(parentActivity, MarketDoctorConfirmActivity.class);
					parentActivity.startActivity(myIntent);
				}
			}
		});
		if (! success) {
			notifChannel.notify_message(parentActivity.getString(
					R.string.an_operation_is_already_in_progress));
		}
	}

}
