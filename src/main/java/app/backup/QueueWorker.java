/*
 * Consumer thread that drains ViewTaskRunner's pending factories; queue.lock is both the monitor
 * and the keyed store. Each pass takes one entry under the lock and builds its Runnable outside
 * the lock. A non-null result goes to the UI thread through the host, which is an Activity or a
 * Handler.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

final class QueueWorker
extends Thread
{
	QueueWorker(ViewTaskRunner runner, Object obj)
	{
		super();
		this.queue = runner;
		this.host = obj;
	}
	
	@Override
	public final void run()
	{
		Log.i(ViewTaskRunner.TAG, "Thread started.");
		while (true)
		{
			ViewTaskRunner.RunnableFactory factory = null;
			synchronized (queue.lock)
			{
				while (queue.lock.isEmpty())
				{
					// finished is checked only when nothing is pending, so queued entries still
					// run before the thread exits.
					if (queue.finished)
					{
						Log.i(ViewTaskRunner.TAG, "Terminating the thread.");
						return;
					}
					try { queue.lock.wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				// Takes whichever key the store's iteration yields first, then removes that entry
				// so it runs once.
				Object obj = queue.lock.keySet().iterator().next();
				factory = (ViewTaskRunner.RunnableFactory)queue.lock.remove(obj);
			}
			// create runs outside the lock so producers can keep adding entries; a null result is
			// skipped.
			Runnable runnable = factory.create();
			if (runnable != null)
			{
				if (host instanceof Activity)
				{
					Activity activity = (Activity)host;
					activity.runOnUiThread(runnable);
				}
				else
				{
					// Any host that is not an Activity must be a Handler, or this cast throws
					// ClassCastException.
					Handler handler = (Handler)host;
					handler.post(runnable);
				}
			}
		}
	}
	
	private ViewTaskRunner queue;
	private Object host;
}
