/*
 * Background task that moves one app between internal memory and the SD card through
 * PackageInstaller.moveApp, with an indeterminate progress notification shown first. The
 * MainActivity$16$1 step closes that progress and reports the result, and it is handed to moveApp
 * in the list of runnables to execute after. IO and interruption failures are only printed.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;

import java.io.IOException;
import java.util.Vector;

class MainActivity$16 extends TaskRunnable
{
	final MainActivity activity;
	final Context context;
	final boolean toSdCard;
	final MyAppInfo appInfo;

    MainActivity$16 (final MainActivity activity, final Context context,
      final boolean toSdCard, final MyAppInfo appInfo)
    {
        super();

        this.activity  = activity;
        this.context   = context;
        this.toSdCard  = toSdCard;
        this.appInfo   = appInfo;
    }

    public void run ()
    {
		notifChannel.notify_startProgress(context.getString(R.string.please_wait),
		  -1, null, context);

		Runnable runnableToExecuteAfter =
		  new MainActivity$16$1 (this);

		// moveApp takes a Vector, so the single completion step is wrapped in one.
		Vector<Runnable> runnablesToExecuteAfter = new Vector<Runnable>();
		runnablesToExecuteAfter.add(runnableToExecuteAfter);

		try
		{
			PackageInstaller.moveApp(appInfo, toSdCard, runnablesToExecuteAfter,
			  PreferenceManager.getDefaultSharedPreferences(activity));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
