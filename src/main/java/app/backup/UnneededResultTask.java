/*
 * Handler task for the unneeded scan: dismisses the progress dialog, then shows the found paths
 * and their kB total in the results dialog.
 */
package app.backup;

import java.util.ArrayList;

final class UnneededResultTask extends SafeRunnable {

	private ArrayList results;
	private long totalSize;
	private UnneededScanThread scanThread;

	UnneededResultTask(final UnneededScanThread scanThread, final ArrayList results, final long totalSize) {
		this.scanThread = scanThread;
		this.results = results;
		this.totalSize = totalSize;
	}

	public final void doWork() {
		scanThread.dialog.dismiss();
		PathUtils.showUnneededResults(results, totalSize, scanThread.context);
	}
}
