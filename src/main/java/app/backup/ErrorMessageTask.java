/*
 * Shows a silent toast on the host's progress display with the backup_sftp_problem text, filled
 * with the app name from BoxProvider.
 */
package app.backup;

final class ErrorMessageTask implements Runnable {

    private DoActionRunnable host;

    ErrorMessageTask(final DoActionRunnable host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final String appName = BoxProvider.getAppName(this.host.context);
        this.host.progress.showToast(this.host.context.getString(R.string.backup_sftp_problem,
                appName), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
    }
}
