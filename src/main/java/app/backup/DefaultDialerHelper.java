/*
 * Asks the system to make a given package the default phone app and blocks until it is.
 * switchDefaultPhoneProviderTo loops: when the default dialer already matches, it returns.
 * Otherwise it launches the change request and waits on LOCK until onPickedDefaultPhoneApp
 * notifies, then checks again.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.util.Log;

public final class DefaultDialerHelper extends BaseMaintenance {
	private static final String TAG = DefaultDialerHelper.class.getName();

	private static final Object LOCK = new Object();

	public static void onPickedDefaultPhoneApp() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static String switchDefaultPhoneProviderTo(String providerName, Activity callback) {
		final AppContext app = (AppContext) AppContext.appContext;
		final TelecomManager tm = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
		String oldProvider = providerName;

		for (;;) {
			String newProvider = tm.getDefaultDialerPackage();

			// On the first pass a match returns providerName itself; after a switch it returns the
			// default seen before the last request.
			if (providerName.equals(newProvider)) {
				return oldProvider;
			}

			oldProvider = newProvider;

			Log.i(TAG, "Switching Phone provider from \"" + oldProvider + "\" to \"" + providerName + "\"");

			final Intent intent = new Intent("android.telecom.action.CHANGE_DEFAULT_DIALER")
					.putExtra("android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", providerName);

			// The request starts while LOCK is held and the lock is freed only inside wait, so a
			// notify from onPickedDefaultPhoneApp can't arrive before the wait begins.
			synchronized (LOCK) {
				callback.startActivityForResult(intent, 14);
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					/*ignored*/
				}
			}
		}
	}
}
