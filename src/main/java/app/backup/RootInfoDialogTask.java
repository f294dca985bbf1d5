/*
 * Builds and shows the root information dialog inside SafeRunnable.doWork, from several string
 * resources. One string is formatted with the app icon resource's string and another with a
 * further string. The positive button hands off to RootCheckClickListener, which does the su
 * repair and shows its own result dialog. The negative button only closes this one.
 */
package app.backup;

import android.app.AlertDialog;

final class RootInfoDialogTask extends SafeRunnable {
    final MainTabFactory activity;

    RootInfoDialogTask(MainTabFactory mainTabFactory) {
        this.activity = mainTabFactory;
    }

    @Override
    public final void doWork() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity.activity);

        alertDialogBuilder.setTitle(2131165233);
        StringBuilder tiPro = new StringBuilder();
        tiPro.append(this.activity.activity.getString(2131166141));
        tiPro.append("\n\n");
        tiPro.append(this.activity.activity.getString(2131166142, this.activity.activity.getString(AppContext.getAppIconRes())));
        tiPro.append(" ");
        tiPro.append(this.activity.activity.getString(2131166103));
        tiPro.append("\n\n");
        tiPro.append("(");
        tiPro.append(this.activity.activity.getString(2131166163, this.activity.activity.getString(2131166164)));
        tiPro.append(")");
        alertDialogBuilder.setMessage(tiPro.toString());
        alertDialogBuilder.setNegativeButton(2131165231, null);
        alertDialogBuilder.setPositiveButton(2131165277, new RootCheckClickListener(this));
        alertDialogBuilder.show();
    }
}
