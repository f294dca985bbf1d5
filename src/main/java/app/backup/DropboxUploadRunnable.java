package app.backup;

/** Tells, silently, that the Dropbox sync did not run. */
final class DropboxUploadRunnable implements Runnable {
	private final DoActionRunnable host;

	DropboxUploadRunnable(DoActionRunnable host) {
		this.host = host;
	}

	@Override
	public final void run() {
		host.progress.showToast(host.context.getString(R.string.backup_sftp_problem, DropboxBackend.getAppName(host.context)),
				NotificationHelper.NotificationStyle.STYLE_SILENT, null);
	}
}
