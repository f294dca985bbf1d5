/*
 * Runnable that does no refresh itself; it posts an AdapterRefreshTask3 to the stored handler, so
 * the adapter refresh happens on that handler's thread.
 */
package app.backup;

import android.os.Handler;

final class DataSetNotifier implements Runnable
{
	private Handler handler;
	
	DataSetNotifier(Handler handler)
	{
		this.handler = handler;
	}
	
	public final void run()
	{
		this.handler.post(new AdapterRefreshTask3(this));
	}
}
