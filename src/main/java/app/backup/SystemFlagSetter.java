/*
 * Runs as a follow-up task queued by restore. On Marshmallow or later it reloads the app's package
 * info; on earlier releases it sets or clears FLAG_EXTERNAL_STORAGE in the cached ApplicationInfo
 * to match flagOn.
 */
package app.backup;

import android.content.pm.ApplicationInfo;

final class SystemFlagSetter implements Runnable {
	
	private AppEntry app;
	private boolean flagOn;
	
	SystemFlagSetter(AppEntry app, boolean flagOn) {
		this.app = app;
		this.flagOn = flagOn;
	}

	public final void run() {
		if (AppEntry.isMarshmallowOrLater()) {
			app.refreshPackageInfo(AppContext.appContext.getPackageManager());
		} else {
			if (flagOn) app.packageInfo.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE; else app.packageInfo.applicationInfo.flags &= ~ ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		}
	}
	
}
