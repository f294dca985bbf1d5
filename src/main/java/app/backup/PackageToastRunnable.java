/*
 * Shows a toast containing the label of the owning task's package. The label is resolved through
 * the PackageManager held by the PackageNameRunnable that posted this.
 */
package app.backup;

import android.content.Context;

final class PackageToastRunnable implements Runnable {
    private PackageNameRunnable parent;

    PackageToastRunnable(PackageNameRunnable packageNameRunnable) {
        this.parent = packageNameRunnable;
    }

    @Override
    public final void run() {
        Context ctx = parent.parent.context;
        String label = AppEntry.loadLabelByName(parent.parent.packageName, parent.packageManager);
        ToastHelper.showToast(ctx.getString(2131165223, label), 0);
    }
}
