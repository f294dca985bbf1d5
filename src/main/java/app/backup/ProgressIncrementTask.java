/*
 * Advances the held ProgressDialog by exactly one step each time doWork runs, so a caller can
 * report progress one unit at a time.
 */
package app.backup;

import android.app.ProgressDialog;

final class ProgressIncrementTask extends SafeRunnable
{
	private SqlExecutor outer;
	private ProgressDialog dialog;
	
	ProgressIncrementTask(SqlExecutor outer, ProgressDialog dialog)
	{
		this.outer = outer;
		this.dialog = dialog;
	}
	
	@Override
	public final void doWork()
	{
		this.dialog.incrementProgressBy(1);
	}
}
