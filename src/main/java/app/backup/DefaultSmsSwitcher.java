/*
 * Reads the default SMS package and asks the system, through an activity, to change it. The
 * calling thread then blocks on a shared lock until onPickedDefaultSmsApp wakes it, re-reads the
 * default, and repeats the request until the wanted package is the default.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.util.Log;

public final class DefaultSmsSwitcher
extends BaseMaintenance
{
	public static String getDefaultSmsProvider()
	{
		return Telephony.Sms.getDefaultSmsPackage(AppContext.appContext);
	}
	
	public static void onPickedDefaultSmsApp() {
		synchronized (LOCK)
		{
			LOCK.notifyAll();
		}
	}
	
	/**
	 * Returns the package that was default before the last request, or newProvider itself when it
	 * is already default. With default "a" and target "b", it returns "a" once "b" is in place. If
	 * the choice is refused, "a" stays default and the request is shown again.
	 */
	public static String switchDefaultSmsProviderTo(String newProvider, Activity activity)
	{
		String oldProvider = newProvider;
		while (true)
		{
			String currentProvider = getDefaultSmsProvider();
			if (newProvider.equals(currentProvider)) return oldProvider;
			oldProvider = currentProvider;
			Log.i(TAG, "Switching SMS/MMS provider from \"" + oldProvider + "\" to \"" + newProvider + "\"");
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra("package", newProvider);
			// The activity is started while LOCK is held, so onPickedDefaultSmsApp cannot notify
			// before wait releases the lock; otherwise the wakeup could be lost and the thread
			// would wait forever.
			synchronized (LOCK)
			{
				activity.startActivityForResult(intent, 13);
				// An interrupt only ends the wait; the loop then re-checks the default.
				try { LOCK.wait(); }
				catch (InterruptedException e) {}
			}
		}
	}
	
	private static final String TAG = DefaultSmsSwitcher.class.getName();
	private static final Object LOCK = new Object();
}
