package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Runs the action an intent names (the intent action is the action name, the extras its options),
 * with a progress dialog; it closes once the task has started.
 */
public class ActionLauncherActivity extends Activity implements Runnable {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext app = (AppContext) getApplication();
        if (!app.initDone) app.loadEnvironment(false, null, null);
        Intent intent = getIntent();
        SyncConditions.startScheduledTask(intent.getAction(), intent.getExtras(), true, this, new Handler(), this, null);
    }

    @Override
    public final void run() {
        finish();
    }
}
