/*
 * Runs a scheduled action on a separate thread when the screen is off, with canClearWakelock true,
 * so runScheduledAction starts the task in-process and may release the partial wake lock taken in
 * handleBroadcast.
 */
package app.backup;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

final class WakeupThread extends Thread
{
  private ScheduleChannel actionData;
  private Handler handler;
  private Context context;
  private PowerManager.WakeLock wakeLock;

  WakeupThread(ScheduleChannel actionData, Handler handler, Context context, PowerManager.WakeLock wakeLock)
  {
    super();
    this.actionData = actionData;
    this.handler = handler;
    this.context = context;
    this.wakeLock = wakeLock;
  }

  @Override
  public final void run()
  {
    ScheduledActionActivity.runScheduledAction(actionData, true, handler, context, wakeLock);
  }
}
