/*
 * Posts and removes one status bar notification for the application: showMessage builds it with
 * the app icon, flags chosen from ClearingMode and isOngoing, and a tap intent that opens
 * classToLaunch, and clearMessage cancels it. Both use NOTIF_ID, so a new message replaces the
 * shown one and clearMessage removes whichever was posted last.
 */
package com.pridatia.TitaniumBackup.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pridatia.TitaniumBackup.R;

public final class Notification {
	public static enum ClearingMode { ON_CLICK, ON_CLEAR_ALL, NEVER };
	/**
	 * Shared by showMessage and clearMessage; the only id this class posts or cancels.
	 */
	private static final int NOTIF_ID = 1;
	
	/**
	 * showMessage - Shows a status bar notification (always with the same ID, so it replaces the previous one).
	 * 
	 * @param classToLaunch  The class to launch when clicking on the Notification
	 */
	public static void showMessage(Context context, Class classToLaunch, String tickerMessage, String title, String message, ClearingMode clearingMode, boolean isOngoing) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		
		int icon = R.drawable.icon;
		CharSequence tickerText = tickerMessage;
		long when = System.currentTimeMillis();
		
		android.app.Notification notif = new android.app.Notification(icon, tickerText, when);
		// NEVER blocks clearing, ON_CLICK cancels on tap, and ON_CLEAR_ALL adds no flag, leaving
		// the default removal by the clear-all action.
		if (clearingMode==ClearingMode.NEVER) {
			notif.flags |= android.app.Notification.FLAG_NO_CLEAR;
		} else {
			if (clearingMode==ClearingMode.ON_CLICK) {
				notif.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			}
		}
		if (isOngoing) {
			notif.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
		}
		
		CharSequence contentTitle = title;
		CharSequence contentText = message;
		Intent notificationIntent = new Intent(context, classToLaunch);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		notif.setLatestEventInfo(context.getApplicationContext(), contentTitle, contentText, contentIntent);
		
		mNotificationManager.notify(NOTIF_ID, notif);
	}
	
	public static void clearMessage(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(NOTIF_ID);
	}
}
