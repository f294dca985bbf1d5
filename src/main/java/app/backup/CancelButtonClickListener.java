/*
 * Cancel button handler: it sets the activity's cancelled flag, which CountdownThread checks on
 * each tick so the action is skipped, then closes the screen.
 */
package app.backup;

import android.view.View;

final class CancelButtonClickListener implements View.OnClickListener
{
  private ScheduledActionActivity activity;

  CancelButtonClickListener(ScheduledActionActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onClick(View v)
  {
    activity.cancelled = true;
    activity.finish();
  }
}
