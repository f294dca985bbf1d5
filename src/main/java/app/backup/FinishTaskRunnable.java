/*
 * Deletes the file if it was temporary, then dismisses the progress display, shows the finished
 * toast naming name, runs onDone and releases the display.
 */
package app.backup;

import java.io.File;

/**
 * Finishes the update.zip creation. The toast uses the display, so release() must stay last.
 */
final class FinishTaskRunnable implements Runnable {

	private boolean deleteFile;
	private File file;
	private ProgressDisplay progress;
	private ActivityNavigator resources;
	private String name;
	private Runnable onDone;
	
	FinishTaskRunnable( boolean fileIsTemporary, File file, ProgressDisplay progress, ActivityNavigator resources, String name, Runnable onDone) {
		this.deleteFile = fileIsTemporary;
		this.file = file;
		this.progress = progress;
		this.resources = resources;
		this.name = name;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		
		// A file passed with fileIsTemporary false is never deleted here.
		if (deleteFile) {
			file.delete();
		}

		progress.dismiss();
		progress.showToast(resources.getString(R.string.RestoreDialogFinishedToast, name ), NotificationHelper.NotificationStyle.STYLE_BASIC , null);
		onDone.run();
		progress.release();			
		
	}
	
}
