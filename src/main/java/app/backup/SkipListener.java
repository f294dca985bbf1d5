/*
 * Runs the given skip action when its dialog button is pressed, whichever button it is.
 */
package app.backup;

import android.content.DialogInterface;

final class SkipListener implements DialogInterface.OnClickListener {
  private Runnable r;
  
  SkipListener(Runnable r) { this.r = r; }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.r.run();
  }
}
