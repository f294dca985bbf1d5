package com.pridatia.TitaniumBackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.backupRestore.HighLevel;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;

import java.util.Vector;

final public class PackageEventsReceiver extends BroadcastReceiver {
	/**
	 * Fixed ID, so a later notify with it replaces the earlier notification rather than stacking a
	 * new one.
	 */
	private static final int NOTIF_ID = 3;

	@Override
	public void onReceive(Context context, Intent intent) {

		final String theAction = intent.getAction();
		final boolean isAdded = "android.intent.action.PACKAGE_ADDED".equals(theAction);
		final boolean isRemoved = "android.intent.action.PACKAGE_REMOVED".equals(theAction);
		final boolean isChanged = "android.intent.action.PACKAGE_CHANGED".equals(theAction);

		// Update the list when apps are installed/removed outside of our knowledge
		if (!TestService.isTaskRunning()) {

			// The list refresh below still runs; the reload and the notification happen on their
			// own thread.
			if (isAdded && "com.pridatia.TitaniumBackupPro".equals(extractPackageName(intent)))
				reloadAppAndShowProKeyNotification(context);

			final Vector<MyAppInfo> listElems_all = MainActivity.getListElems_all();
			if (isAdded || isRemoved || isChanged) {
				// Without both a loaded list and an adapter there is nothing to update, so the
				// list ignores the event.
				if (listElems_all != null && MainActivity.theAdapter != null) {
					// Detect uninstall or enable/disable or freeze/frost
					final PackageManager packageManager = context.getPackageManager();
					final String packageName = extractPackageName(intent);
					boolean foundInList = false;
					// Stops at the first match; each package is expected to appear at most once in
					// the list.
					for (MyAppInfo appInfo : listElems_all) {
						if (packageName.equals(appInfo.packageName)) {
							HighLevel.reloadAppInfo(appInfo, packageManager, context);
							MainActivity.theAdapter.notifyDataSetChanged();
							foundInList = true;
							break;
						}
					}
					// Detect install
					if (isAdded && !foundInList) {
						final MyAppInfo newAppInfo = new MyAppInfo(packageName, false, packageManager);
						// New apps go to the top, at position 0. Extended info is loaded only
						// after the entry is already in the adapter.
						MainActivity.theAdapter.insert(newAppInfo, 0);
						newAppInfo.loadExtendedAppInfo(packageManager, null, context);
					}
				}
			}
		}

		// Tell installer that operation is finished
		if (SettingsActivity.getPref_restoreMode(PreferenceManager.getDefaultSharedPreferences(context)) == PackageInstaller.InstallMode.ASYNC) {
			// This sits outside the isTaskRunning check, so install, uninstall and enable/disable
			// events reach the installer even while a task runs.
			if (isAdded) {
				PackageInstaller.eventHandler_install.handleEvent(intent);
			} else if (isRemoved) {
				PackageInstaller.eventHandler_uninstall.handleEvent(intent);
			} else if (isChanged) {
				PackageInstaller.eventHandler_enableDisable.handleEvent(intent);
			}
		}
	}

	/**
	 * Keeps what follows the first 0x3A character of the data string; with none, indexOf gives -1
	 * and the whole string is kept. The intent must carry data, since a null data string throws
	 * here.
	 */
	public static String extractPackageName(Intent intent) {
		final String packageName = intent.getDataString();
		return packageName.substring(packageName.indexOf(0x3A)+1);
	}

	private static void reloadAppAndShowProKeyNotification(final Context context) {
		(new Thread() {
			@Override
			public void run() {
				MainActivity.reloadApp(false, context);
				// Read only after reloadApp returns, so it reflects the reloaded state.
				final boolean isOK = MainActivity.IS_MARKET_PAID_VERSION;
				String tickerText = "";
				String contentTitle = "";
				String contentText = "";

				final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
				tickerText = context.getString(R.string.X_pro_key_detected, context.getString(R.string.app_name));
				if (isOK) {
					contentTitle = context.getString(R.string.donate_version_thank_you);
					contentText = context.getString(R.string.click_to_launch_X, context.getString(R.string.app_name));
				} else {
					contentTitle = context.getString(R.string.key_validation_failed);
					contentText = context.getString(R.string.reboot_or_see_web_site_X, "checkout.google.com");
				}
	
				final long when = System.currentTimeMillis();
				final Notification notif = new Notification(R.drawable.icon, tickerText, when);
				// The notification clears itself when the user taps it.
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
	
				final Intent notificationIntent = new Intent(context, MainActivity.class);
				final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
				notif.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(NOTIF_ID, notif);
			}
		}).start();
	}
}
