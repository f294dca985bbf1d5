/*
 * Receives byte counts from a CloudSync transfer and turns them into a title, a two-line message
 * and a progress value for a ProgressDisplay. Each reported count is offset by the fixed
 * overallBytes, and the resource strings chosen depend on single and on the account label
 * CloudSync supplies.
 */
package app.backup;

// / <summary>Progress listener that forwards transfer progress to a progress
// / display, at most once every 500 ms.</summary>
final class ProgressReporter implements
        CloudSync.ProgressListener {
	ProgressReporter(CloudSync sync, long overallBytes, ProgressDisplay callback,
	                 boolean single, String fileDescriptor, int totalSizeShift) {
		this.sync = sync;
		// Starting at 0 lets the first onProgress call pass the 500 ms check, since the current
		// time minus 0 is far above it.
		this.lastUpdateTime = 0L;
		this.overallBytes = overallBytes;
		this.callback = callback;
		this.single = single;
		this.fileDescriptor = fileDescriptor;
		this.totalSizeShift = totalSizeShift;
	}

	private CloudSync sync;
	private String fileDescriptor;
	private long lastUpdateTime;
	private long overallBytes;
	private ProgressDisplay callback;
	private boolean single;
	private int totalSizeShift;

	@Override
	public final void onProgress(long bytes) {
		long now = System.currentTimeMillis();
		// Calls within 500 ms of the last shown update are dropped; after an update at time t,
		// calls at t+300 and t+600 ms show only the second.
		if (now - this.lastUpdateTime >= 500L) {
			this.lastUpdateTime = now;
			bytes += this.overallBytes;
			// The progress value is the total shifted right by totalSizeShift, scaling it down
			// before the int cast: with a shift of 10, 3,145,728 bytes gives 3072.
			this.callback
			        .updateProgress(
			                this.single ?
			                        this.sync.context.getString(
			                                2131166251,
			                                this.sync.getAccountLabel(this.sync.context)) :
			                        this.sync.context.getString(
			                                2131166250,
			                                this.sync.getAccountLabel(this.sync.context)),
			                this.sync.context.getString(this.single ?
			                                                    2131166255 :
			                                                    2131166254,
			                                            this.sync.getAccountLabel(this.sync.context)) +
			                "\n" +
			                this.sync.context.getString(
			                        2131165653,
			                        FileSizeFormatter.formatSize(bytes, false),
			                        this.fileDescriptor),
			                (int)(bytes >> this.totalSizeShift));
		}
	}
}
