/*
 * Completion step for the integration task: closes the progress notification, shows the integrated
 * app's label, then posts an adapter refresh to the task's handler.
 */
package com.pridatia.TitaniumBackup;

class MainActivity$19$1 implements Runnable
{
	final MainActivity$19 parent;

    MainActivity$19$1 (final MainActivity$19 parent)
    {
        this.parent = parent;
    }

	public void run ()
	{
		parent.notifChannel.notify_closeProgress();
		parent.notifChannel.notify_finish(parent.context.getString(R.string.integrated_app_X,
		  parent.appInfo.appGuiLabel), null);
		parent.mHandler.post(new MainActivity$19$1$1 (this));
	}
}
