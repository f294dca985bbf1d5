/*
 * Wraps each posted action in a ButtonUpdateRunnable and queues it on the integrate thread's
 * handler.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class ThreadPoster implements MainActivity.Poster {

	final IntegrateThread thread;

	ThreadPoster(IntegrateThread t) {
		this.thread = t;
	}

	public final void post(final Runnable action) {
		thread.handler.post(new ButtonUpdateRunnable(this, action));
	}
}
