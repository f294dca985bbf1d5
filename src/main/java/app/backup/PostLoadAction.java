/*
 * Runs after the backup list has loaded and first dismisses the loading dialog. If
 * ActivityNavigator.guruCaughtFire is set, it shows an error alert whose OK button gets an
 * OopsDismissListener over this object. Otherwise it fills the list view with a BackupListAdapter
 * over the keys of actionMap and restores the saved scroll position. listActivity and handler are
 * package-visible to those helpers.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import java.util.ArrayList;

final class PostLoadAction extends SafeRunnable {
  final ActivityNavigator listActivity;

  private ProgressDialog loadingDialog;

  final Handler handler;

  PostLoadAction(ActivityNavigator activity,
                 ProgressDialog loadingDialog, Handler handler) {
    this.listActivity = activity;
    this.loadingDialog = loadingDialog;
    this.handler = handler;
  }

  @Override
  public final void doWork() {
    loadingDialog.dismiss();

    if (ActivityNavigator.guruCaughtFire) {
      AlertDialog.Builder ohMySentientStar = new AlertDialog.Builder(listActivity);

      ohMySentientStar.setTitle("OoOops!");
      ohMySentientStar.setMessage(
          ActivityNavigator.getCaughtFireMessage(listActivity));
      ohMySentientStar.setPositiveButton(R.string.ok,
          new OopsDismissListener(this));

      ohMySentientStar.show();

    } else {
      // Copies the key set into a new list, in actionMap's iteration order, so the adapter holds
      // its own list.
      ArrayList ar =
          new ArrayList(listActivity.actionMap.keySet());

      BackupListAdapter adapter =
          new BackupListAdapter(this, listActivity,
              R.layout.backup_entry, ar);

      listActivity.getListView().setAdapter(adapter);

      // With no retainedState, the list keeps its default position.
      if (listActivity.retainedState != null) {
        listActivity.getListView().setSelection(
            listActivity.retainedState.firstVisiblePosition);
      }
    }
  }
}
