/*
 * Copies a fixed developer email address to the legacy text clipboard and shows a long toast with
 * a message formatted with that address.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

public final class CopyEmailClickListener implements DialogInterface.OnClickListener {
    private Context context;

    public CopyEmailClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String email = "developer@mail.example";
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(email);
        ToastHelper.showToast(context.getString(R.string._error_googlePlay, email), 1);
    }
}
