/*
 * Runnable that shows a fixed string resource as a message in the import activity through
 * ImportBackupActivity.showMessage.
 */
package app.backup;

import com.pridatia.TitaniumBackup.ImportBackupActivity;

public final class ShowImportMessageRunnable implements Runnable
{
	private ImportBackupActivity activity;

	public ShowImportMessageRunnable(ImportBackupActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		ImportBackupActivity.showMessage(activity, activity.getString(2131166324));
	}
}
