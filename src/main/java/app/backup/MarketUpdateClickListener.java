/*
 * Dialog button handler. When the license checker is not initialized, it vibrates briefly and
 * shows a short toast; otherwise it starts a helper by name through the activity.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.MainActivity;

public final class MarketUpdateClickListener implements DialogInterface.OnClickListener {

	private MainActivity activity;

	public MarketUpdateClickListener(MainActivity parent) {
		activity = parent;
	}

	public final void onClick(final DialogInterface dialog, int which) {
		if (!LicenseChecker.isInitialized()) {
			((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			ToastHelper.showToast(
				ToastHelper.appContext.getString(2131165600),
			Toast.LENGTH_SHORT);
		}
		else
			MainActivity.startHelper("com.pridatia.MarketUpdateHelper", activity);
	}
}
