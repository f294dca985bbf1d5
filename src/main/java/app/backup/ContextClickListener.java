/*
 * Dialog button listener that passes every click to MainActivity.handleDialogClick with the stored
 * context, whichever button was pressed.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ContextClickListener implements DialogInterface.OnClickListener {
    private Context context;

    public ContextClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.handleDialogClick(this.context);
    }
}
