/*
 * Posted by ServerStartThread to its handler after the server's run loop returns; shows the
 * remote_started string as a long toast.
 */
package app.backup;

import android.widget.Toast;

final class ServerStartedToast implements Runnable
{
  private ServerStartThread thread;

  ServerStartedToast(ServerStartThread serverStartThread)
  {
    this.thread = serverStartThread;
  }

  @Override
  public final void run()
  {
    android.content.Context context = ToastHelper.appContext;
    ToastHelper.showToast(context.getString(R.string.remote_started), Toast.LENGTH_LONG);
  }
}
