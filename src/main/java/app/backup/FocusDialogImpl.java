/*
 * Dialog wrapper that turns focus changes into the owning controller's backgrounded flag.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

 final class FocusDialogImpl extends ProgressDialogBase {

    private ShowDialogTask task;

    FocusDialogImpl(ShowDialogTask task, String s, String s1, int k, DialogInterface.OnCancelListener oncancellistener,
            Context context) {
        super(s, s1, k, oncancellistener, context);
        this.task = task;
    }

    @Override
    public final void onFocusChanged(boolean hasFocus) {
        Log.i( ProgressController.TAG, "onWindowFocusChanged(): " + hasFocus );
        // Losing focus marks the controller backgrounded, which lets MODE_TWO notifications show a
        // ticker; regaining focus clears the flag.
        task.owner.backgrounded = !hasFocus;
    }

}
