/*
 * On doWork, runs the shared static action runnable, then shows a short toast with a string
 * resource read through the app context.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ToastActionListener extends SafeRunnable {
    private MainActivity activity;

    public ToastActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void doWork() {
        MainActivity.actionRunnable.run();
        ToastHelper.showToast(ToastHelper.appContext.getString(2131165328), 0);
    }
}
