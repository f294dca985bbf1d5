/*
 * Ends a login flow by dismissing the shared static progress dialog if it is showing, returning
 * the auth result to the caller in a result Intent, broadcasting success and closing the activity.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;

final class FinishLoginRunnable implements Runnable {
  private AuthManager.AuthResult authInfo;
  private AuthFlowActivity activity;
  
  FinishLoginRunnable(AuthFlowActivity activity, AuthManager.AuthResult authInfo) {
    this.activity = activity;
    this.authInfo = authInfo;
  }
  
  @Override
  public final void run() {
    // Dismiss the progress indicator:
    if (AuthFlowActivity.progressDialog != null && AuthFlowActivity.progressDialog.isShowing()) {
      try {
        AuthFlowActivity.progressDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // The dialog's window may already be detached
      }
      // Cleared even when dismiss throws, so a later run skips the stale dialog.
      AuthFlowActivity.progressDialog = null;
    }
    
    // Return success to the caller:
    Intent data = new Intent();
    data.putExtra("authinfo", authInfo);
    activity.setResult(Activity.RESULT_OK, data);
    
    // The result is set before finish so it is delivered with the closing activity.
    AuthFlowActivity.sendResultBroadcast(activity, true);
    activity.finish();
  }
}
