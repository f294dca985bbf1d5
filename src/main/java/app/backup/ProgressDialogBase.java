/*
 * Builds and shows the Android progress dialog for a subclass, which supplies the focus callback.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

abstract class ProgressDialogBase {

    public abstract void onFocusChanged(boolean flag);

    private static final String TAG = ProgressDialogBase.class.getName();
    FocusAwareDialog dialog;

    public ProgressDialogBase(String s, String s1, int k, DialogInterface.OnCancelListener oncancellistener,
            Context context ) {
        dialog = new FocusAwareDialog(this, context );
        // Back and cancel are allowed only when a cancel listener is given, and touches outside
        // the dialog never cancel it.
        dialog.setCancelable( oncancellistener != null );
        dialog.setCanceledOnTouchOutside( false );

        if( oncancellistener != null )
            dialog.setOnCancelListener( oncancellistener );
        dialog.setTitle( s );
        dialog.setMessage( s1 );
        dialog.setMax( k );
        // A maximum of -1 leaves the default style; any other value switches to a horizontal bar.
        if( k != -1 ) dialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );

        try {
            dialog.show();
        } catch( Exception e ) {
            Log.w( TAG, "An Activity-based progress dialog cannot be shown => will do without it." );
            // A failed show leaves dialog null, so users such as SetMaxTask must check it before
            // use.
            dialog = null;
        }
        if( dialog != null ) {
            dialog.setProgress(0);
            dialog.setTitle(s);
            dialog.setMessage(s1);
        }
    }
}
