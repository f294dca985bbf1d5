/*
 * Dialog click callback whose onClick does nothing; it only holds a reference to the task that
 * created it.
 */
package app.backup;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
  private ShowItemsDialogTask owner;
  
  NoOpDialogClickListener(ShowItemsDialogTask owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
