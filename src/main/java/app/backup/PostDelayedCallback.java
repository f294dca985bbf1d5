/*
 * Runs the chosen menu action on MainActivity, then schedules a follow-up Runnable half a second
 * later.
 */
package app.backup;

import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

final class PostDelayedCallback implements ListMenu.MenuItem2.ItemClickCallback
{
    private MainActivity activity;
    private Runnable onDone;

    PostDelayedCallback(MainActivity activity, Runnable onDone)
    {
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void onItemSelected(int actionId)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The action starts before the delay begins.
        this.activity.performAction(actionId, null);
        (new Handler()).postDelayed(this.onDone, 500L);
    }
}
