/*
 * SafeRunnable that sets a ProgressDialog's maximum to the size of a query list and then shows the
 * dialog.
 */
package app.backup;

import android.app.ProgressDialog;

import java.util.ArrayList;

final class PreExecuteTask
extends SafeRunnable
{
	PreExecuteTask(SqlExecutor parent, ProgressDialog progress, ArrayList queries)
	{
		super();
		this.owner = parent;
		this.dialog = progress;
		this.items = queries;
	}
	
	@Override
	public final void doWork()
	{
		// The size is read when doWork runs, not at construction, and the list is held by
		// reference, so five queries present at that moment give a maximum of 5.
		dialog.setMax(items.size());
		dialog.show();
	}
	
	private SqlExecutor owner;
	private ProgressDialog dialog;
	private ArrayList items;
}
