/*
 * Starts a QueueWorker thread when constructed and passes it work through a shared HashMap keyed
 * by View, which also serves as the monitor. put stores a RunnableFactory and wakes any waiters;
 * finish sets the finished flag, wakes waiters and joins the thread.
 */
package app.backup;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

public final class ViewTaskRunner {

	static final String TAG = ViewTaskRunner.class.getName();
	final HashMap lock = new HashMap();
	/**
	 * In this class, both finished and the map are changed only while holding the lock.
	 */
	boolean finished = false;
	private final QueueWorker worker;

	public ViewTaskRunner(Object obj) {
		worker = new QueueWorker(this, obj);
		worker.start();
	}

	public final void finish() {
		synchronized(this.lock) {
			this.finished = true;
			this.lock.notifyAll();
		}
		try {
			// If the wait is interrupted, the error is logged and finish returns without the
			// thread having been joined.
			this.worker.join();
		} catch (InterruptedException interruptedexception) {
			Log.e(TAG, "An exception occurred while waiting for the worker thread to terminate.", interruptedexception);
		}
	}

	public final void put(View view, RunnableFactory runnablefactory) {
		synchronized(this.lock) {
			// A later put for the same view replaces the factory still waiting for it.
			this.lock.put(view, runnablefactory);
			this.lock.notifyAll();
		}
	}

	public static interface RunnableFactory {

		public abstract Runnable create();

	}

}
