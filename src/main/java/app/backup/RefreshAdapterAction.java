package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

/**
 * This class implements a runnable that tells the main activity's
 * adapter that its data changed.
 */
public final class RefreshAdapterAction extends SafeRunnable {
    private MainActivity activity;

    /**
     * Constructor.
     *
     * @param activity  main activity.
     */
    public RefreshAdapterAction(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Notifies the activity's adapter that its data changed.
     */
    @Override
    public final void doWork() {
        // The adapter is looked up on each run, so whichever adapter the activity holds then is
        // notified.
        MainActivity.getAdapter(activity).notifyDataSetChanged();
    }
}
