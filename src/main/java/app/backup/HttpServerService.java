/*
 * Keeps a local HTTP server running in a foreground service. Each start request posts an ongoing
 * notification, acquires a partial wake lock and a Wi-Fi lock, creates a new LocalHttpServer and
 * hands the locks to a ServerStartThread. That thread runs the server and, once it stops, releases
 * the locks, leaves the foreground and stops the service. The static instance lets
 * StopServerClickListener reach the running server, and getServerUrls builds reachable addresses
 * from the open socket's port.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/*
 * Runs a local HTTP server as a foreground service, holding a wake lock and a Wi-Fi lock
 * while the server runs.
 */
public final class HttpServerService extends Service
{
  private static final String logTag = HttpServerService.class.getName();

  public static HttpServerService instance = null;
  LocalHttpServer server;

  ForegroundHelper notifier;

  /**
   * Uses WIFI_MODE_FULL_HIGH_PERF when AppEntry.isApiAtLeast accepts HONEYCOMB_MR1, otherwise
   * WIFI_MODE_FULL.
   */
  public static int getWifiLockType()
  {
    return AppEntry.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1) ?
        WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding is not supported.
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.i(HttpServerService.logTag, "onCreate()");
    // Cleared in onDestroy, so readers of instance must handle null.
    instance = this;

    NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    this.notifier = new ForegroundHelper(this, notifyManager);
  }

  @Override
  public void onDestroy()
  {
    Log.i(HttpServerService.logTag, "onDestroy()");
    instance = null;
    super.onDestroy();
  }

  /**
   * Older platforms deliver starts here instead of onStartCommand; both paths run the same
   * startServer.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onStart(Intent aIntent, int startId)
  {
    startServer(aIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startServer(intent);
    // The system does not recreate the service after killing it; a new start request is needed.
    return START_NOT_STICKY;
  }

  private void startServer(Intent intent)
  {
    Log.i(HttpServerService.logTag, "onStart()");

    String contentTitle = this.getString(R.string.remote_title);

    String contentText = this.getString(R.string.remote_open_from_browser);
    String runningMessage = this.getString(R.string.remote_running);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.appContext);
    int iconId = NotificationHelper.getWidgetIcon(settings);

    PendingIntent activityIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity2.class), PendingIntent.FLAG_IMMUTABLE);
    Notification notification = SystemProperties.buildNotification(iconId, contentTitle, System.currentTimeMillis(),
        this, contentText, runningMessage, activityIntent, true);

    // Together with FLAG_ONGOING_EVENT this keeps the user from clearing the notification while
    // the server runs.
    notification.flags |= Notification.FLAG_NO_CLEAR;
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    this.notifier.startForeground2(2, notification);

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock screenOnLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, logTag);
    // Acquired without a timeout; ServerStartThread releases it and the Wi-Fi lock after the
    // server stops.
    screenOnLock.acquire();

    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiOnLock =
        wifiManager.createWifiLock(getWifiLockType(), "MyHttpServerWifiLock");
    wifiOnLock.acquire();

    // Replaces any earlier server reference; getServerUrls and StopServerClickListener read this
    // field.
    this.server = new LocalHttpServer();
    // Created on the thread running startServer, so the toast ServerStartThread posts at the end
    // runs back on that thread.
    Handler appHandler = new Handler();
    // Bind and run the server in a background thread.
    new ServerStartThread(this, appHandler, wifiOnLock, screenOnLock).start();
  }

  /**
   * @return The server's URLs, or an empty list if the server socket isn't open
   */
  public ArrayList<String> getServerUrls()
  {
    // Read once into a local so every check and getLocalPort use the same server object.
    LocalHttpServer localServer = this.server;
    // Null when there is no server, no socket yet, or the socket is closed, which yields an empty
    // list.
    Integer port =
        (localServer != null) && localServer.serverSocket != null && !localServer.serverSocket.isClosed() ?
            Integer.valueOf(localServer.serverSocket.getLocalPort()) : null;
    ArrayList<String> urls = new ArrayList<>();
    if (port == null) {
      return urls;
    }

    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface netInterface = networkInterfaces.nextElement();

        // Skip loopback interfaces.
        boolean isLoopback = AppEntry.isApiAtLeast(Build.VERSION_CODES.GINGERBREAD) ?
            PlatformApi.NetworkInterface_isLoopback(netInterface) : false;

        // Skip interfaces that are down.
        boolean isUp = !AppEntry.isApiAtLeast(Build.VERSION_CODES.GINGERBREAD) ||
            PlatformApi.NetworkInterface_isUp(netInterface);

        // Below GINGERBREAD both checks are skipped (treated as not loopback and up), so only the
        // per-address filter below applies.
        if (isLoopback || !isUp) {
          continue;
        }

        netInterface.getDisplayName();

        Enumeration<InetAddress> interfaceInetAddresses = netInterface.getInetAddresses();
        while (interfaceInetAddresses.hasMoreElements()) {
          InetAddress address = interfaceInetAddresses.nextElement();
          boolean isV6 = address instanceof Inet6Address;

          if (address.isLinkLocalAddress() || address.isLoopbackAddress()) {
            continue;
          }

          String addrLabel = address.getHostAddress();
          if (isV6) {
            // Strip the scope id and bracket the address for use in a URL.
            int percent = addrLabel.indexOf('%');
            if (percent != -1) {
              addrLabel = addrLabel.substring(0, percent);
            }
            addrLabel = '[' + addrLabel + ']';
          }

          String url = "http://" + addrLabel + ":" + port;
          urls.add(url);
        }
      }
    } catch (SocketException e) {
      // A failure to enumerate interfaces is rethrown unchecked, so callers never get a partial
      // list.
      throw new RuntimeException(e);
    }
    return urls;
  }
}
