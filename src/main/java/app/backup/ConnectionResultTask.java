/*
 * Runs on the thread of the handler given to ConnectionTestThread and applies its outcome: a
 * non-null user means the tokens are saved, the tested session becomes the provider's session and
 * a sync starts labelled with the user's name; otherwise the failure is shown and the session
 * cleared.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

final class ConnectionResultTask implements Runnable
{
	private ConnectionTestThread task;

	ConnectionResultTask(ConnectionTestThread p_task)
	{
		task = p_task;
	}

	@Override
	public final void run()
	{
		SharedPreferences.Editor editor;

        if(task.result != null)
        {
    		editor = task.context.getSharedPreferences(CloudSync.getPrefsName(task.context), Context.MODE_PRIVATE).edit();
    		editor.putString("box_accessToken", task.authInfo.getAccessToken());
    		editor.putString("box_refreshToken", task.authInfo.getRefreshToken());
    		editor.commit();

            BoxProvider.instance.session = task.session;
    		BoxProvider.instance.startSync(task.result.getName(), null, task.handler, task.context);
        }
        else
        {
            ToastHelper.showToast(task.context.getString(R.string.backup_serverConnectionFailed, BoxProvider.instance.getAccountLabel(task.context)), Toast.LENGTH_LONG);
            BoxProvider.instance.session = null;
    	}
	}
}
