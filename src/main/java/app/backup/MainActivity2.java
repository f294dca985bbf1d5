/*
 * Shows the running server's status screen: a close button that stops the server, a Wi-Fi settings
 * button, and an address area refreshed every two seconds by a WifiInfoTimerTask while the
 * activity is resumed. The static instance lets ServerStartThread finish this screen once the
 * server stops. addAddressView builds one colored address entry.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;

/**
 * Displays an information dialog and shows a list of IP addresses
 * on which the HTTP server can be reached.
 */
public final class MainActivity2 extends Activity
{
  private static final String logTag = MainActivity2.class.getName();

  public static MainActivity2 instance = null;

  private Timer refreshTimer = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Cleared in onDestroy; ServerStartThread finishes the activity through this field.
    instance = this;

    setContentView(R.layout.server_info_layout);

    final View buttonClose = this.findViewById(R.id.server_close);
    buttonClose.setOnClickListener(new StopServerClickListener(this));
    final View buttonSettings = this.findViewById(R.id.server_wifi_settings);
    buttonSettings.setOnClickListener(new WifiSettingsClickListener(this));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    ThemeUtils.enableHomeButton(this);
    // Returning false shows no options menu; the call is used only to enable the home button.
    return false;
  }

  @Override
  public void onDestroy()
  {
    instance = null;

    super.onDestroy();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
    if (item.getItemId() == ThemeUtils.homeButtonId) {
      finish();
      ActivityNavigator.restartMainActivity(this);
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onPause()
  {
    // A cancelled Timer cannot schedule again, so onResume creates a fresh one each time.
    this.refreshTimer.cancel();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    TextView wifiBox = (TextView) findViewById(R.id.server_wifi);
    ViewGroup wifiMain = (ViewGroup) findViewById(R.id.addrs_box);
    WifiInfoTimerTask task = new WifiInfoTimerTask(this, wifiManager, wifiBox, wifiMain);

    this.refreshTimer = new Timer();
    // The first run is immediate, then every 2000 ms; the task runs on the Timer's own thread, not
    // the UI thread.
    this.refreshTimer.scheduleAtFixedRate(task, 0, 2000);
  }

  /**
   * Adds a bold, centered TextView with the given text to the given ViewGroup.
   */
  public final void addAddressView(String addr, boolean isActive, ViewGroup view)
  {
    TextView addrBox = new TextView(this);
    addrBox.setGravity(Gravity.CENTER_HORIZONTAL);
    addrBox.setTypeface(Typeface.DEFAULT_BOLD);
    addrBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

    // Active addresses are green and copy to the clipboard when tapped; inactive ones are red with
    // no click handler.
    int color = isActive ? Color.GREEN : Color.RED;
    addrBox.setTextColor(color);
    addrBox.setText(addr);

    if (isActive) {
      addrBox.setOnClickListener(new ClipboardCopyListener(this, addr));
    }

    view.addView(addrBox);
  }
}
