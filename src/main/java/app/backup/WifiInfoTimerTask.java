package app.backup;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Refreshes the Wi-Fi state and the server's addresses on the UI thread. Addresses on the Wi-Fi
 * interface are shown as active.
 */
final class WifiInfoTimerTask extends TimerTask {
	private final MainActivity2 activity;
	private final WifiManager wifiManager;
	private final TextView wifiBox;
	private final ViewGroup wifiMain;

	WifiInfoTimerTask(MainActivity2 activity, WifiManager wifiManager, TextView wifiBox, ViewGroup wifiMain) {
		this.activity = activity;
		this.wifiManager = wifiManager;
		this.wifiBox = wifiBox;
		this.wifiMain = wifiMain;
	}

	@Override
	public void run() {
		if (!activity.isFinishing())
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
	}

	private void refresh() {
		WifiInfo info = wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo() : null;
		int ip = info != null ? info.getIpAddress() : 0;
		wifiBox.setText(ip != 0 ? activity.getString(R.string.server_wifi_connected, info.getSSID())
				: activity.getString(R.string.server_wifi_not_connected));
		// getIpAddress holds the address in little-endian order
		String wifiHost = "http://" + (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24) + ":";
		HttpServerService service = HttpServerService.instance;
		ArrayList<String> urls = service != null ? service.getServerUrls() : new ArrayList<String>();
		wifiMain.removeAllViews();
		for (String url : urls)
			activity.addAddressView(url, ip != 0 && url.startsWith(wifiHost), wifiMain);
	}
}
