/*
 * Handles a click by dismissing the ChannelDialog and then calling its deleteChannel, in that
 * order.
 */
package app.backup;

import android.view.View;

final class CancelEditClickListener implements android.view.View.OnClickListener
{

  private ChannelDialog dialog;

  CancelEditClickListener(ChannelDialog dialog)
  {
    super();
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v)
  {
    dialog.dismiss();
    dialog.deleteChannel();
  }
}
