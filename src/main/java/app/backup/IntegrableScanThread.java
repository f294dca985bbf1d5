/*
 * Background scan for integrable cache entries. It reads the overridden system app paths, then
 * walks the cache through an IntegrableCollector that fills a cache-to-source map and a kB total.
 * It posts both to the handler as a DismissTask. On IOException or InterruptedException it only
 * dismisses the progress dialog.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class IntegrableScanThread extends Thread {

	private Handler handler;
	final ProgressDialog dialog;
	final Context context;

	IntegrableScanThread(final Handler handler, final ProgressDialog dialog, final Context context) {
		this.handler = handler;
		this.dialog = dialog;
		this.context = context;
	}

	public final void run() {
		try {
			final Map updates = new HashMap();
			// An array so the collector can add to the total.
			final long[] dirSize = {0};

			final Set<String> pkgs = PackagesXml.getUpdatedCodePaths();
			Log.i(PathUtils.LOG_TAG, "System apps that are overridden by a user app:");
			for (final String p: pkgs)
				Log.i(PathUtils.LOG_TAG, "- \"" + p + "\"");
			PathUtils.scanDalvikCache(new IntegrableCollector(this, pkgs, dirSize, updates));

			final long fDirSize = dirSize[0];

			handler.post(new DismissTask(this, updates, fDirSize));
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
