/*
 * On click, only when LicenseChecker is initialized, builds a progress display and a Handler tied
 * to the current thread's looper and passes both to a new MarketLinkRecovery; nothing happens
 * otherwise.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

public final class StartBackupClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity;

	public StartBackupClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		if (LicenseChecker.isInitialized()) {
			DialogProgressDisplay dialogProgressDisplay = new DialogProgressDisplay(activity);
			Handler handler = new Handler();
			new MarketLinkRecovery(true, dialogProgressDisplay, activity, handler);
		}
	}
}
