/*
 * Consumer thread that reads one data type from the input side of a FifoPipe and deserializes it
 * through the handler from ExtraInfo.createHandler. Element 0 of the shared successFlags array is
 * set to true if reading fails. After reading, the thread closes the stream and deletes the pipe's
 * backing file.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;

final class RestoreThread extends Thread {
	private FifoPipe backupFile;
	private ExtraInfo.DataType fileBackup;
	private Context context;
	private boolean[] successFlags;
	
	RestoreThread(FifoPipe backupFile, ExtraInfo.DataType fileBackup, Context context,
			boolean[] successFlags) {
		this.backupFile = backupFile;
		this.fileBackup = fileBackup;
		this.context = context;
		this.successFlags = successFlags;
	}
	
	@Override
	public final void run() {
		BufferedInputStream stream = new BufferedInputStream(this.backupFile.openInputStream());
		try {
			// Progress is discarded through the no-op listener. Catching Throwable guarantees the
			// cleanup below still runs.
			ExtraInfo.createHandler(this.fileBackup).readFrom(stream, new Utils.NoOpListener(), this.context);
		} catch (Throwable xmlEx) {
			Log.e(BackupOps.TAG, "XML restore failed.", xmlEx);
			successFlags[0] = true;
		}
		try {
			// Close errors are ignored because the pipe file is deleted next anyway.
			stream.close();
		} catch (IOException e) {}
		FifoPipe pipe = this.backupFile;
		pipe.file.delete();
		// Clearing the reference after deletion leaves the pipe without a file, so it should not
		// be reopened afterwards.
		pipe.file = null;
	}
}
