/*
 * Dialog cancel listener that sets the shared CancelFlag, letting code that polls the flag stop
 * its work.
 */
package app.backup;

import android.content.DialogInterface;

public final class CancelListener2
    implements android.content.DialogInterface.OnCancelListener
{

    private CancelFlag flag;

    public CancelListener2(CancelFlag cancelflag)
    {
        flag = cancelflag;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        flag.cancelled = true;
    }
}
