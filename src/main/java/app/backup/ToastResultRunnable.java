/*
 * Shows a toast for a restore's outcome. The success flag picks one of two string resources, and
 * the message is formatted with the package label. The field named error holds that label.
 */
package app.backup;

final class ToastResultRunnable implements Runnable {
    private PackageCheckTask2 obj;
    private boolean success;
    private String error;

    ToastResultRunnable(PackageCheckTask2 task, boolean result, String pkgName) {
        this.obj = task;
        this.success = result;
        this.error = pkgName;
    }

    @Override
    public final void run() {
        int toastRes = this.success ? 2131165404 : 2131165405;
        ToastHelper.showToast(this.obj.owner.context.getString(toastRes, this.error), 0);
    }
}
