/*
 * Producer thread that serializes one data type, picked through ExtraInfo.createHandler, into the
 * output side of a FifoPipe. The caller shares the successFlags array with this thread. Element 0
 * is set to true when writing or closing fails, so true marks an error.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;

final class BackupThread extends Thread {
	private FifoPipe backupFile;
	private ExtraInfo.DataType fileBackup;
	private Context context;
	private boolean[] successFlags;
	
	BackupThread(FifoPipe backupFile, ExtraInfo.DataType fileBackup, Context context,
			boolean[] successFlags) {
		this.backupFile = backupFile;
		this.fileBackup = fileBackup;
		this.context = context;
		this.successFlags = successFlags;
	}
	
	@Override
	public final void run() {
		BufferedOutputStream stream = new BufferedOutputStream(this.backupFile.openOutputStream());
		try {
			// Progress reports are discarded through the no-op listener. Because Throwable is
			// caught, even runtime errors end up in the flag rather than killing the thread.
			ExtraInfo.createHandler(this.fileBackup).writeTo(stream, new Utils.NoOpListener(), this.context);
		} catch (Throwable xmlEx) {
			Log.e(BackupOps.TAG, "XML backup failed.", xmlEx);
			// Setting true records the failure. The thread still goes on to close the stream.
			successFlags[0] = true;
		}
		try {
			// Closing flushes the buffer into the pipe. Close errors are logged and recorded, and the pipe
			// file is left in place.
			stream.close();
		} catch (IOException e) {
			Log.e(BackupOps.TAG, "Closing backup stream failed.", e);
			successFlags[0] = true;
		}
	}
}
