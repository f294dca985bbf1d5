/*
 * Starts an intent from an AuthActivity inside a handler. If the intent resolves to an activity it
 * is launched; otherwise the stored state is passed to AuthActivity.ˊ. A launch that throws
 * ActivityNotFoundException is logged and the activity is finished, skipping the two AuthActivity
 * calls at the end.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.dropbox.core.android.AuthActivity;

public final class IntentLaunchRunnable implements Runnable {
   private AuthActivity activity;
   private Intent intent;
   private String authState;

   public IntentLaunchRunnable(AuthActivity activity, Intent intent, String authState) {
      this.activity = activity;
      this.intent = intent;
      this.authState = authState;
   }

   @Override
   public final void run() {
      Log.d(AuthActivity.ˊ(), "running startActivity in handler");

      try {
         // Launch the intent only when an activity can handle it, otherwise fall back
         if(IntentResolver.resolveActivity(this.activity, this.intent) != null) {
            this.activity.startActivity(this.intent);
         } else {
            AuthActivity.ˊ(this.activity, this.authState);
         }
      } catch (ActivityNotFoundException e) {
         Log.e(AuthActivity.ˊ(), "Could not launch intent. User may have restricted profile", e);
         this.activity.finish();
         return;
      }

      // These two calls run after either branch above, but only when no launch exception occurred.
      AuthActivity.ˋ(this.activity, this.authState);
      AuthActivity.ˊ(null, null, null);
   }
}
