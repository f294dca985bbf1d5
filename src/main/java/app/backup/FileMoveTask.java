package app.backup;

import java.io.File;

/** After the install, moves the APK back from the install location into the entry's folder. */
final class FileMoveTask implements Runnable {
	private final File entryApk;
	private final File installApk;

	FileMoveTask(RestoreQueueRunnable owner, File entryApk, File installApk) {
		this.entryApk = entryApk;
		this.installApk = installApk;
	}

	@Override
	public final void run() {
		ShellUtils.moveFile(installApk.getAbsolutePath(), entryApk.getAbsolutePath());
	}
}
