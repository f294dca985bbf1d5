/*
 * Shows the current profile name, or a "none chosen" string, on every widget instance, and makes
 * the widget's button open BackupPickerActivity.
 */
package com.pridatia.TitaniumBackup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.backup.BackupPickerActivity;
import app.backup.ProfileUtils;

/** Home-screen widget showing the current data profile; a click opens the profile picker. */
public class MyDataProfileWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Builds one RemoteViews and pushes it to all the given ids in a single call, since every
	 * instance shows identical content; it is static so the configure screen can call it.
	 */
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		String profile = ProfileUtils.getCurrentProfile(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mydataprofilewidget_layout);
		views.setTextViewText(R.id.my_widget_text, profile != null ? profile : context.getString(R.string.no_data_profile_chosen));
		// FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
		views.setOnClickPendingIntent(R.id.my_widget_button, PendingIntent.getActivity(context, 0,
				new Intent(context, BackupPickerActivity.class), PendingIntent.FLAG_IMMUTABLE));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
