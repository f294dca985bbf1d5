package app.backup;

import java.util.Iterator;
import java.util.Vector;

// runs the queued tasks one after another on a background thread
final class RunnableQueueThread extends Thread {
	
	private Vector commands;

	RunnableQueueThread(Vector commands) {
		this.commands = commands;
	}

	/**
	 * Tasks run strictly in order; one that throws stops the rest.
	 */
	@Override
	public final void run() {
		Iterator i = commands.iterator();
		while (i.hasNext()) ((Runnable) i.next()).run();
	}
	
}
