package app.backup;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/** Opens the system Wi-Fi settings. */
final class WifiSettingsClickListener implements View.OnClickListener {
	private final MainActivity2 activity;

	WifiSettingsClickListener(MainActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
}
