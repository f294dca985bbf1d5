/*
 * Makes the countdown proceed at once: setting proceedNow and notifying under waitLock ends
 * CountdownThread's one-second wait, and the thread then runs the action.
 */
package app.backup;

import android.view.View;

final class WaitButtonClickListener implements View.OnClickListener
{
  private ScheduledActionActivity activity;

  WaitButtonClickListener(ScheduledActionActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onClick(View v)
  {
    synchronized (activity.waitLock)
    {
      activity.proceedNow = true;
      activity.waitLock.notifyAll();
    }
  }
}
