/*
 * On doWork, shows an alert on the main activity with a title, a message and a neutral button
 * whose null listener just closes the dialog.
 */
package app.backup;

import android.app.AlertDialog;

import com.pridatia.TitaniumBackup.MainActivity;

public final class InfoDialogListener extends SafeRunnable {
    private MainActivity activity;

    public InfoDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void doWork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(2131165233);
        builder.setMessage(2131165329);
        builder.setNeutralButton(2131165228, null);
        builder.show();
    }
}
