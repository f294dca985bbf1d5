/*
 * Counts down ten seconds on its own thread for ScheduledActionActivity, posting a
 * CountdownUpdater to the UI handler each second and sharing its state through the activity's
 * fields. At zero, or once proceedNow is set, it runs the action and finishes the activity; once
 * cancelled it only logs.
 */
package app.backup;

import android.os.Handler;
import android.util.Log;
import android.view.View;

final class CountdownThread extends Thread
{

  final ScheduledActionActivity activity;
  final View countdownView;
  private ScheduleChannel actionData;
  private Handler handler;

  CountdownThread(ScheduledActionActivity activity, Handler handler, View countdownView, ScheduleChannel actionData)
  {
    super();
    this.activity = activity;
    this.handler = handler;
    this.countdownView = countdownView;
    this.actionData = actionData;
  }

  @Override
  public final void run()
  {
    int initialSeconds = 10, waitForVisibilitySeconds = 2;
    activity.remainingSeconds = initialSeconds;
    while (!activity.cancelled)
    {
      // True only when 8 is posted, so the countdown box appears after two hidden ticks.
      boolean makeVisible = activity.remainingSeconds == initialSeconds - waitForVisibilitySeconds;
      handler.post(new CountdownUpdater(this, makeVisible));
      if (activity.remainingSeconds == 0) break;
      try
      {
        // Testing proceedNow both before and after the wait, under the same lock, lets a press
        // that comes before or during the wait end it at once.
        synchronized (activity.waitLock)
        {
          if (!activity.proceedNow)
            activity.waitLock.wait(1000);
          if (activity.proceedNow)
            break;
        }
      }
      catch (InterruptedException ie)
      {
        ie.printStackTrace();
      }
      activity.remainingSeconds--;
    }
    if (activity.cancelled)
    {
      Log.i(ScheduledActionActivity.logTag, "Cancelled by user => Scheduled action will not be run.");
    }
    else
    {
      Log.i(ScheduledActionActivity.logTag, "Not cancelled by user => Proceeding with scheduled action ...");
      ScheduledActionActivity.runScheduledAction(actionData, false, handler, activity, null);
      activity.finish();
    }
  }
}
