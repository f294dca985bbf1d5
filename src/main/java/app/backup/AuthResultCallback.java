/*
 * Handles the outcome of an asynchronous sign-in task. On failure it posts an error message to the
 * activity's UI thread. On success it fills the request's session with the new tokens, the local
 * time and the client id, then fetches the signed-in user with that session. It rejects a user
 * other than the one named in the launching intent, stores the user and notifies AuthManager. Only
 * then does it post the finishing step to the UI thread.
 */
package app.backup;

public final class AuthResultCallback implements ExecutionTask.Callback<AuthManager.AuthResult> {
   private AuthFlowActivity activity;
   private AuthRequest request;

   public AuthResultCallback() {
   }

   AuthResultCallback(AuthFlowActivity activity, AuthRequest request){
       this.activity = activity;
       this.request = request;
   }

   @Override
   public final void onResult(UploadResult<AuthManager.AuthResult> asyncResult) {
      if (asyncResult.exception != null) {
         AuthFlowActivity loginActivity = this.activity;
         String message = AuthFlowActivity.errorMessage(this.activity, asyncResult.exception);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         return;
      }
      AuthManager.AuthResult result = asyncResult.result;
      // Only the tokens are copied into the session's result, so the user request below is
      // signed with them; the auth time is the local clock in milliseconds when this callback runs.
      AuthManager.AuthResult account = this.request.getSession();
      account.setAccessToken(result.getAccessToken());
      account.setRefreshToken(result.getRefreshToken());
      account.setAuthTime(Long.valueOf(System.currentTimeMillis()));
      account.setClientId(this.request.clientId);
      try {
         // This blocking call must come after the session fields are set, because MeRequest is
         // built from the same request whose session was just filled.
         User user = new MeRequest(this.request).buildMeRequest().execute();
         String restrictToUserId = this.activity.getIntent().getStringExtra("restrictToUserId");
         // Reject a login by a different user than the one requested
         if (!Utils2.isEmpty(restrictToUserId) && !user.getId().equals(restrictToUserId)) {
            throw new RuntimeException("Unexpected user logged in. Expected " + restrictToUserId + " received " + user.getId());
         }
         account.setUser(user);
         AuthManager.getInstance().onAuthenticated(account, this.activity);
      } catch (Exception e) {
         AuthFlowActivity loginActivity = this.activity;
         String message = AuthFlowActivity.errorMessage(this.activity, e);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         return;
      } catch (Throwable e) {
         AuthFlowActivity loginActivity = this.activity;
         String message = AuthFlowActivity.errorMessage(this.activity, null);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         throw e;
      }
      // Reached only when the user lookup and the onAuthenticated notification both succeeded.
      AuthFlowActivity loginActivity = this.activity;
      loginActivity.runOnUiThread(new FinishLoginRunnable(loginActivity, account));
   }

   /**
    * Builds a RuntimeException whose message joins both texts and whose cause is kept, e.g.
    * ("Login failed", cause "timeout") gives "Login failed: timeout".
    */
   public static RuntimeException wrapError(String message, Throwable cause) {
      StringBuilder builder;
      (builder = new StringBuilder()).append(message);
      builder.append(": ");
      builder.append(cause.getMessage());
      RuntimeException exception;
      (exception = new RuntimeException(builder.toString())).initCause(cause);
      return exception;
   }
}
