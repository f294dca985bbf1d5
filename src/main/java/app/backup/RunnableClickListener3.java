/*
 * Dialog button listener that runs the given action whichever button was pressed; a null action
 * makes the click do nothing.
 */
package app.backup;

import android.content.DialogInterface;

public final class RunnableClickListener3
implements DialogInterface.OnClickListener
{
	public RunnableClickListener3(Runnable action)
	{
		this.action = action;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (action != null) action.run();
	}
	
	private Runnable action;
}
