/*
 * Shows a silent-style toast with the cancelling text, formatted with
 * GoogleDriveStorage.getAppName for the target's context, through the target's progress object.
 */
package app.backup;

final class ShowMessageRunnable implements Runnable {
    private DoActionRunnable target;

    ShowMessageRunnable(DoActionRunnable target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.progress.showToast(target.context.getString(R.string.progress_cancelling, GoogleDriveStorage.getAppName(target.context)), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
    }
}
