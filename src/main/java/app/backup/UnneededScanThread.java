package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Background scan for cache entries that are no longer needed. The list and the kB total are
 * posted through the handler; a failed scan only dismisses the progress dialog, which
 * Dialog.dismiss() hands to the dialog's own thread.
 */
final class UnneededScanThread extends Thread {

	private Handler handler;
	final ProgressDialog dialog;
	final Context context;

	UnneededScanThread(final Handler handler, final ProgressDialog dialog, final Context context) {
		this.handler = handler;
		this.dialog = dialog;
		this.context = context;
	}

	public final void run() {
		try {
			final ArrayList<String> files = new ArrayList<String>();
			// A one-element array lets the collector add to the total from inside its callback.
			final long[] dirSize = {0};

			final Set<String> pkgs = PackagesXml.getUpdatedCodePaths();
			Log.i(PathUtils.LOG_TAG, "System apps that are overridden by a user app:");
			for (final String p: pkgs)
				Log.i(PathUtils.LOG_TAG, "- \"" + p + "\"");
			PathUtils.scanDalvikCache(new UnneededCollector(this, pkgs, dirSize, files));

			final long fDirSize = dirSize[0];

			handler.post(new UnneededResultTask(this, files, fDirSize));
		}
		catch (IOException e) {
			e.printStackTrace();
			dialog.dismiss();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			dialog.dismiss();
		}
	}
}
