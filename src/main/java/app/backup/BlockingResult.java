package app.backup;

import android.os.Handler;

import java.util.ArrayList;

// / <summary>Object class that can be locked until a result is provided by some
// / other thread context.</summary>
public final class BlockingResult<Type> {
	public final ArrayList<Type> queue;
	private final Handler handler;

	public BlockingResult() {
		this((Handler)null);
	}

	// / <summary>Create a result object. handler is used as a target to post the
	// / job function, or <tt>null</tt> to spawn a thread for it.</summary>
	public BlockingResult(Handler handler) {
		this.queue = new ArrayList<>(1);
		this.handler = handler;
	}

	// / <summary>Post job to worker thread and waits for the result.</summary>
	public final Type postAndWait(Runnable job) {
		try {
			// The job starts while the lock is held, and the loop rechecks emptiness before each
			// wait. A result added early is therefore not missed, and spurious wakeups are
			// harmless.
			synchronized(this.queue) {
				if(this.handler != null) {
					this.handler.post(job);
				} else {
					(new Thread(job)).start();
				}

				while(this.queue.isEmpty()) {
					this.queue.wait();
				}

				// queue is never cleared, so only the first result ever added is returned.
				// Interruption returns null.
				return this.queue.get(0);
			}
		} catch(InterruptedException ignore) {
			return null;
		}
	}

	// / <summary>Adds a result and wakes up the thread waiting for
	// / it.</summary>
	public final void addResult(Type result) {
		synchronized(this.queue) {
			this.queue.add(result);
			this.queue.notifyAll();
		}
	}
}
