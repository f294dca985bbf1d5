package app.backup;

import android.content.Context;

/**
 * What the notice of ClearDataDialog tells and keeps: the account and e-mail that the app's data was
 * recorded with on another device, and this device's ids.
 */
final class SettingsFragment {
	final Context context;
	final String accountName;
	final String email;
	final String deviceId;
	final String androidId;

	SettingsFragment(Context context, String accountName, String email, String deviceId, String androidId) {
		this.context = context;
		this.accountName = accountName;
		this.email = email;
		this.deviceId = deviceId;
		this.androidId = androidId;
	}
}
