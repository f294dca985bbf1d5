/*
 * Click handler that shows a new FilterDialog for the activity given at construction, building a
 * fresh dialog on every click.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

public final class OpenDialogListener implements View.OnClickListener {
    private MainActivity activity;

    public  OpenDialogListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        new FilterDialog(activity).show();
    }
}
