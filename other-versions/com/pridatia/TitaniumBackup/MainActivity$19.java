/*
 * Background task that integrates one system app through LowLevel.doIntegrateSystemApp. It shows
 * an indeterminate progress notification first and hands over MainActivity$19$1 as the completion
 * callback, which closes that progress, reports the app label and refreshes the list.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.service.TaskRunnable;

class MainActivity$19 extends TaskRunnable
{
	final MainActivity activity;
	final Context context;
	final MyAppInfo appInfo;

    MainActivity$19 (final MainActivity activity, final Context context, final MyAppInfo appInfo)
    {
        super();

        this.activity  = activity;
        this.context   = context;
        this.appInfo   = appInfo;
    }

    public void run ()
    {
		notifChannel.notify_startProgress(context.getString(R.string.please_wait),
		  -1, null, context);

		Runnable onIntegrateComplete =
		  new MainActivity$19$1 (this);

		// Both the call and the preferences use the application context, not the activity itself.
		LowLevel.doIntegrateSystemApp(appInfo, onIntegrateComplete,
		  activity.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(
		  activity.getApplicationContext()));
	}
}
