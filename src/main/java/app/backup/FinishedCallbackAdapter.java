/*
 * Lets a plain Runnable serve as a PendingIntent.OnFinished callback; every send completion runs
 * it, whatever resultCode, intent or extras it reports.
 */
package app.backup;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

final class FinishedCallbackAdapter implements PendingIntent.OnFinished
{

  private Runnable callback;

  FinishedCallbackAdapter(Runnable callback)
  {
    super();
    this.callback = callback;
  }

  @Override
  public final void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle extras)
  {
    callback.run();
  }
}
