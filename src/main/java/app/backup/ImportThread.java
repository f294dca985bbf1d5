/*
 * Background thread that runs a backup import. It loads the session environment if initDone is
 * still false, then calls ImportBackupActivity.performImport with the URI. It always posts
 * ImportCompleteRunnable to the UI thread at the end.
 */
package app.backup;

import android.app.ProgressDialog;
import android.net.Uri;

import com.pridatia.TitaniumBackup.ImportBackupActivity;

public final class ImportThread extends Thread {
  private ImportBackupActivity activity;

  private AppContext session;

  private Uri uri;

  final ProgressDialog progressDialog;

  public ImportThread(ImportBackupActivity activity,
                      AppContext session, Uri uri,
                      ProgressDialog progressDialog) {
    this.activity = activity;
    this.session = session;
    this.uri = uri;
    this.progressDialog = progressDialog;
  }

  @Override
  public final void run() {
    try {
      if (!session.initDone) {
        session.loadEnvironment(false, null, null);
      }
      ImportBackupActivity.performImport(activity, uri);
    } finally {
      // Posting from finally means the completion runnable still runs when loading or importing
      // throws. The runnable is given this thread, whose progressDialog field is package-visible.
      activity.runOnUiThread(new ImportCompleteRunnable(this));
    }
  }
}
