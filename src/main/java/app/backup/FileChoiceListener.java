/*
 * Click listener for the profile picker: turns the tapped row index into a profile name and starts
 * loading that profile in the SqlExecutor.
 */
package app.backup;

import android.content.DialogInterface;

import java.util.ArrayList;

final class FileChoiceListener
implements DialogInterface.OnClickListener {
    private SqlExecutor dialog;
    private ArrayList names;

    FileChoiceListener(SqlExecutor sqlExecutor, ArrayList arrayList) {
        this.dialog = sqlExecutor;
        this.names = arrayList;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The index is valid only because SqlExecutor gives this listener the same list that backs
        // the dialog's adapter.
        String profileName = (String)this.names.get(which);
        this.dialog.startLoading(profileName);
    }
}
