/*
 * Dialog button handler that shows a fixed string resource as a toast, whichever button is
 * pressed.
 */
package app.backup;

import android.content.DialogInterface;

final class ShowMessageClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		ToastHelper.showToast(ToastHelper.appContext.getString(2131165325), 1);
	}
}
