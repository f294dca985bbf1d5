package app.backup;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import java.net.ServerSocket;

/**
 * Binds and runs the local HTTP server in a background thread, then cleans up once it stops.
 */
final class ServerStartThread extends Thread
{
  private HttpServerService service;
  private Handler handler;
  private WifiManager.WifiLock wifiLock;
  private PowerManager.WakeLock wakeLock;

  ServerStartThread(HttpServerService service, Handler handler, WifiManager.WifiLock wifiOnLock, PowerManager.WakeLock screenOnLock)
  {
    this.service = service;
    this.handler = handler;
    this.wifiLock = wifiOnLock;
    this.wakeLock = screenOnLock;
  }

  @Override
  public final void run()
  {
    // Binding happens here, off the thread that started the service.
    ServerSocket socket = LocalHttpServer.bindServerSocket();
    // Show the server info activity while the server runs.
    Intent runIntent = new Intent(service, MainActivity2.class);
    // NEW_TASK is required when starting an activity from a Service context.
    runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    service.startActivity(runIntent);

    // This returns only once the server has stopped. Everything below is cleanup.
    service.server.runServer(socket);

    MainActivity2 activity = MainActivity2.instance;
    if (activity != null) {
      // Closes the info activity if it is still open.
      activity.finish();
    }

    // The toast is posted to the handler so it shows on the handler's thread, not this one.
    this.handler.post(new ServerStartedToast(this));

    // The locks taken in startServer are released before the foreground state and the service end.
    this.wifiLock.release();
    this.wakeLock.release();
    this.service.notifier.stopForeground2(true);
    this.service.stopSelf();
  }
}
