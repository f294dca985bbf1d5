package app.backup;

import java.io.File;

/**
 * Runs after a successful XML export to a file: makes the file visible to the media scanner and
 * tells where it was written.
 */
final class ExportCallback implements Runnable {
	private final ExportClickListener2 owner;
	private final File file;

	ExportCallback(ExportClickListener2 owner, File file, ExtraInfo.DataType type, long timestamp, String fileName) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	public final void run() {
		MediaScanQueue.scanFile(file);
		ToastHelper.showToast(owner.activity.getString(R.string.file_written, file.getAbsolutePath()), 1);
	}
}
