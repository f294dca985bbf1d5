/*
 * Runs the license check on its own thread, then posts one notification whose title and text
 * depend on LicenseChecker.checkedOnline. The icon comes from the default shared preferences
 * through NotificationHelper, tapping the notification opens MainActivity, and the id comes from
 * NotificationHelper.nextId(). The Context given to the constructor supplies every string, the
 * notification service and the intent.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

public final class NotificationThread
extends Thread
{
	public NotificationThread(Context context)
	{
		super();
		this.context = context;
	}
	
	@Override
	public final void run()
	{
		MainActivity.checkLicense(false, true, context);
		// The flag is read only after the check returns. True picks the premium title and text;
		// false picks the not-premium ones.
		final boolean premiumState = LicenseChecker.checkedOnline;
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String notificationTicker = context.getString(R.string.notification_premium_ticker, context.getString(R.string.app_name));
		String notificationTitle, notificationText;
		if (premiumState)
		{
			notificationTitle = context.getString(R.string.notification_premium_title);
			notificationText = context.getString(R.string.notification_premium_text_s, context.getString(2131165640));
		}
		else
		{
			notificationTitle = context.getString(R.string.notification_not_premium_title);
			notificationText = context.getString(R.string.notification_not_premium_text_s, "wallet.google.com");
		}
		// The icon choice follows the user's stored preferences rather than a fixed resource.
		int notificationIcon = NotificationHelper.getStatusIcon(PreferenceManager.getDefaultSharedPreferences(context));
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		PendingIntent supremePendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
		long timeOfNotification = System.currentTimeMillis();
		Notification n = SystemProperties.buildNotification(notificationIcon, notificationTicker, timeOfNotification, context, notificationTitle, notificationText, supremePendingIntent, false);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		mgr.notify(NotificationHelper.nextId(), n);
	}
	
	private Context context;
}
