/*
 * Dialog button handler that force-stops the package's process through ProcessManager.forceStop,
 * then runs the given continuation whatever the stop returned.
 */
package app.backup;

import android.content.DialogInterface;

final class KillConfirmListener implements DialogInterface.OnClickListener {
  private Integer pid;
  private AppEntry pkg;
  private Runnable r;
  
  KillConfirmListener(Integer pid, AppEntry pkg, Runnable r) {
    this.pid = pid; this.pkg = pkg; this.r = r;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ProcessManager.forceStop(pid, pkg.packageName);
    this.r.run();
  }
}
