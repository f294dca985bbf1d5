/*
 * Writes a log line, then deletes the given apk path through ShellUtils.removePaths. It runs as a
 * queued follow-up task after an uninstall.
 */
package app.backup;

import android.util.Log;

import java.util.ArrayList;

final class ApkRemover implements Runnable {

	private String apkPath;

	ApkRemover(String apkPath) {
		this.apkPath = apkPath;
	}

	public final void run() {
		Log.i(PackageActions.logTag, "Will remove apk (in case it's specially protected): " + apkPath);
		ArrayList<String> pathList = new ArrayList<String>();
		pathList.add(apkPath);
		ShellUtils.removePaths(pathList);
	}
	
}
