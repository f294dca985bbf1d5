package app.backup;

import android.app.AlertDialog;

/**
 * Shows a message with an OK button, on the display's thread.
 */
public final class ShowMessageTask extends SafeRunnable {
    private final DialogProgressDisplay owner;
    private final String message;

    public ShowMessageTask(DialogProgressDisplay owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void doWork() {
        new AlertDialog.Builder(owner.context).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
