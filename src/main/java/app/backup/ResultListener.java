/*
 * Menu item callback that forwards the chosen action index to BackupActionDialog.onActionSelected.
 * The entry, callbacks, activity, handler, label and both files it forwards with the index were
 * all captured at construction.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;

import java.io.File;

final class ResultListener implements ListMenu.MenuItem2.ItemClickCallback {
  private AppEntry item;

  private Runnable onDone;

  private Activity activity;

  private Handler handler;

  private String label;

  private File backupFile;

  private File restoreFile;

  private Runnable onFailure;

  ResultListener(AppEntry item, Runnable onDone, Activity activity,
                 Handler handler, String label, File backupFile,
                 File restoreFile, Runnable onFailure) {
    this.item = item;
    this.onDone = onDone;
    this.activity = activity;
    this.handler = handler;
    this.label = label;
    this.backupFile = backupFile;
    this.restoreFile = restoreFile;
    this.onFailure = onFailure;
  }

  @Override
  public final void onItemSelected(int actionIndex) {
    // Every argument except actionIndex is fixed at construction, so each selection reuses the
    // values from when this listener was built.
    BackupActionDialog.onActionSelected(
        item, actionIndex, onDone, activity, handler, label, backupFile,
        restoreFile, onFailure);
  }
}
