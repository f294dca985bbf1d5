/*
 * Notifies MainActivity's adapter that its data changed; DataSetNotifier posts this task to its
 * handler, so the call runs on that handler's thread.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class AdapterRefreshTask3 extends SafeRunnable
{
	private DataSetNotifier notifier;
	
	AdapterRefreshTask3(DataSetNotifier notifier)
	{
		this.notifier = notifier;
	}
	
	@Override
	public final void doWork()
	{
        MainActivity.getAdapter().notifyDataSetChanged();
	}
}
