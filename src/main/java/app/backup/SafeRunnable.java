/*
 * Runnable whose run calls doWork and logs, instead of rethrowing, any Throwable, including
 * errors.
 */
package app.backup;

import android.util.Log;

public abstract class SafeRunnable implements Runnable {
    private static final String TAG = SafeRunnable.class.getName();

    public abstract void doWork();

    @Override
    public final void run() {
        try {
            doWork();
        } catch (Throwable t) {
            Log.w(TAG, "SafeRunnable caught an exception.", t);
        }
    }
}
