/*
 * Base for runnables that carry a progress controller and a handler.
 */
package app.backup;

import android.os.Handler;

public abstract class DeferredTask implements Runnable{

    public ProgressController owner;
    public Handler handler;

    @Override
    public abstract void run();
}
