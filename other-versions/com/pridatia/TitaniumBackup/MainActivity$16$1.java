/*
 * Completion step for the move task: closes its progress notification, then reports whether the
 * app went to the SD card or to internal memory.
 */
package com.pridatia.TitaniumBackup;

class MainActivity$16$1 implements Runnable
{
	final MainActivity$16 parent;

    MainActivity$16$1 (final MainActivity$16 parent)
    {
        this.parent = parent;
    }

	public void run ()
	{
		parent.notifChannel.notify_closeProgress();
		parent.notifChannel.notify_finish(parent.context.getString(parent.toSdCard
		  ? R.string.moved_app_to_sd_card : R.string.moved_app_to_internal_memory), null);
	}
}
