/*
 * Stops the server from the status screen: it flags the running server to stop and closes its
 * listening socket, then finishes the activity whether or not the service exists.
 */
package app.backup;

import android.util.Log;
import android.view.View;

import java.io.IOException;

// Stops the running server and closes the activity.
final class StopServerClickListener implements View.OnClickListener
{
  private MainActivity2 activity;

  StopServerClickListener(MainActivity2 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    HttpServerService service = HttpServerService.instance;
    if (service != null) {
      LocalHttpServer server = service.server;
      server.stopRequested = true;
      try {
        if (server.serverSocket != null) {
          // Closing the socket makes a thread blocked in accept() on it fail with a
          // SocketException instead of waiting for another connection.
          server.serverSocket.close();
        }
      } catch (IOException e) {
        Log.e(LocalHttpServer.logTag, "Failed to close the server socket.", e);
      }
    }
    this.activity.finish();
  }
}
