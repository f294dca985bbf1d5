/*
 * Reacts to package broadcasts in two ways. When the licence key package is installed, it starts a
 * notification thread. When any package is added, removed or changed, it updates the main screen's
 * app list, but only while that screen and its list exist and no progress task is running: it
 * finds or creates the matching entry, refreshes its package info and label, and redraws the list.
 */
package com.pridatia.TitaniumBackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.backup.AppEntry;
import app.backup.LicenseIntent;
import app.backup.NotificationThread;
import app.backup.ProgressController;

final public class PackageEventsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String theAction = intent.getAction();
		final boolean isAdded = "android.intent.action.PACKAGE_ADDED".equals(theAction);
		final String packageName = extractPackageName(intent);
		// The licence key app was installed: the licence is checked again and the user told.
		if (isAdded && packageName.equals(LicenseIntent.withTargetPackage(new Intent()).getPackage()))
			new NotificationThread(context).start();

		// Update the list when apps are installed/removed/changed outside of our knowledge; a
		// running task updates it itself.
		final MainActivity screen = (MainActivity) MainActivity.getActivity();
		if (screen == null || MainActivity.getAppEntries() == null || ProgressController.isAvailable()
				|| !(isAdded || "android.intent.action.PACKAGE_REMOVED".equals(theAction) || "android.intent.action.PACKAGE_CHANGED".equals(theAction)))
			return;
		final PackageManager packageManager = context.getPackageManager();
		AppEntry appInfo = AppEntry.findByPackage(packageName);
		if (appInfo == null) {
			// A removed or changed package that is not in the list is ignored; only an added
			// package gets a new entry, inserted at the top (index 0).
			if (!isAdded) return;
			appInfo = new AppEntry(packageName, false, packageManager);
			MainActivity.getAppEntries().add(0, appInfo);
		} else {
			appInfo.refreshPackageInfo(packageManager);
		}
		appInfo.updateLabel(packageManager, null, context);
		screen.refreshList();
	}

	public static String extractPackageName(Intent intent) {
		final String packageName = intent.getDataString();
		// Keeps the text after the first ':' (0x3A), e.g. "package:com.example.app" gives
		// "com.example.app"; with no colon indexOf returns -1, so the whole string is returned.
		return packageName.substring(packageName.indexOf(0x3A)+1);
	}
}
