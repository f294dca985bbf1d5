/*
 * Opens a help dialog built from string resources, with its paragraphs separated by blank lines
 * and bullets. The buttons are wired to HelpDialogPositiveListener, HelpDialogNeutralListener and
 * a plain close. Both listeners reach the activity through this object's host field.
 */
package app.backup;

import android.app.AlertDialog;
import android.view.View;

final class HelpDialogClickListener implements View.OnClickListener {
    final MainTabFactory host;

    HelpDialogClickListener(MainTabFactory mainTabFactory) {
        this.host = mainTabFactory;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.host.activity);
        alertDialogBuilder.setTitle(2131165778);
        StringBuilder tiPro = new StringBuilder();
        // The first paragraph is formatted with the string behind AppContext.getAppIconRes().
        tiPro.append(this.host.activity.getString(2131165779, this.host.activity.getString(AppContext.getAppIconRes())));
        tiPro.append("\n\n" + this.host.activity.getString(2131165780));
        tiPro.append("\n\n• " + this.host.activity.getString(2131165781));
        // This bullet takes three other strings as format arguments. The first is the same
        // resource used as the neutral button's label.
        tiPro.append("\n\n• " + this.host.activity.getString(2131165851, this.host.activity.getString(2131165288),
                this.host.activity.getString(2131165574),
                this.host.activity.getString(2131165852)));
        tiPro.append("\n\n• " + this.host.activity.getString(2131165783));
        alertDialogBuilder.setMessage(tiPro.toString());
        alertDialogBuilder.setPositiveButton(2131165784, new HelpDialogPositiveListener(this));
        alertDialogBuilder.setNeutralButton(2131165288, new HelpDialogNeutralListener(this));
        // A null listener makes this button just dismiss the dialog.
        alertDialogBuilder.setNegativeButton(2131165786, null);
        alertDialogBuilder.show();
    }
}
