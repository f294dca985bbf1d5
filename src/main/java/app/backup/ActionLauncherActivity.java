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
        Intent intent = getIntent();
        new AppTaskThread(this, (AppContext) getApplication(), intent.getAction(), intent.getExtras(), this, new Handler()).start();
    }

    @Override
    public final void run() {
        finish();
    }
}
