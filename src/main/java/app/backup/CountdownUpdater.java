/*
 * Runs on the UI handler's thread and shows remainingSeconds as it reads when this runs, not when
 * it was posted, revealing the countdown box when built with visible set.
 */
package app.backup;

import android.view.View;
import android.widget.TextView;

final class CountdownUpdater extends SafeRunnable
{

  private CountdownThread countdownThread;

  private boolean visible;

  CountdownUpdater(CountdownThread countdownThread, boolean visible)
  {
    super();
    this.countdownThread = countdownThread;
    this.visible = visible;
  }

  @Override
  public final void doWork()
  {
    ((TextView) countdownThread.activity.findViewById(R.id.lblProgressCount)).setText(Integer.toString(countdownThread.activity.remainingSeconds));
    if (visible)
      countdownThread.countdownView.setVisibility(View.VISIBLE);
  }
}
