package app.backup;

/**
 * Receives the result of a background login; every UI update is posted with runOnUiThread.
 */
public final class AuthResultCallback implements BackgroundTask.Callback<AuthStore.AuthResult> {
   private LoginActivity activity;
   private LoginRequest request;

   public AuthResultCallback() {
   }

   AuthResultCallback(LoginActivity activity, LoginRequest request){
       this.activity = activity;
       this.request = request;
   }

   @Override
   public final void onResult(AsyncResult<AuthStore.AuthResult> asyncResult) {
      // On error nothing is saved; the message is shown and the method returns.
      if (asyncResult.error != null) {
         LoginActivity loginActivity = this.activity;
         String message = LoginActivity.access$000(this.activity, asyncResult.error);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         return;
      }
      AuthStore.AuthResult result = asyncResult.value;
      // Only the tokens are copied into a fresh result; the auth time is the local clock in
      // milliseconds when this callback runs.
      AuthStore.AuthResult account = this.request.newResult();
      account.setAccessToken(result.getAccessToken());
      account.setRefreshToken(result.getRefreshToken());
      account.setAuthTime(Long.valueOf(System.currentTimeMillis()));
      account.setSource(this.request.source);
      ApiClient client = new ApiClient(this.request);
      try {
         UserAccount user = client.accounts().getCurrentAccount();
         String restrictToUserId = this.activity.getIntent().getStringExtra("restrictToUserId");
         // Reject a login by a different user than the one requested
         if (!Utils2.isEmpty(restrictToUserId) && !user.getId().equals(restrictToUserId)) {
            throw new RuntimeException("Unexpected user logged in. Expected " + restrictToUserId + " received " + user.getId());
         }
         account.setUser(user);
         AuthStore.getInstance().save(account, this.activity);
      } catch (Exception e) {
         LoginActivity loginActivity = this.activity;
         String message = LoginActivity.access$000(this.activity, e);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         return;
      } catch (Throwable e) {
         LoginActivity loginActivity = this.activity;
         String message = LoginActivity.access$000(this.activity, null);
         loginActivity.runOnUiThread(new ShowErrorRunnable(loginActivity, message));
         throw e;
      }
      LoginActivity loginActivity = this.activity;
      // Success is posted only after the account was saved.
      loginActivity.runOnUiThread(new LoginSuccessRunnable(loginActivity, account));
   }

   /**
    * For example, "Load failed" with a cause whose message is "timeout" gives "Load failed:
    * timeout". A null cause throws NullPointerException.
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
