/*
 * Base home-screen widget provider: each update broadcast is logged and handed to the subclass's
 * updateWidget with the same ids. A widget-deleted broadcast removes that widget's stored
 * preference file. The file name uses the same widget_preferences_<id> pattern that
 * MyAbstractWidgetConfigure uses for its shared preferences, so a widget's configuration is kept
 * only as long as the widget exists.
 */
package com.pridatia.TitaniumBackup;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridatia.TitaniumBackup.util.StorageUtils;

import java.io.File;

public abstract class MyAbstractWidget extends AppWidgetProvider {
	private static final String logTag = MyAbstractWidget.class.getName();

	// ############################################################################
	// Widget interface
	// ############################################################################

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Log.i(logTag, "MyWidget: onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidget(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);

		final String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// INVALID_APPWIDGET_ID is 0, so a missing id fails the check below and falls through
			// to the generic log line instead of deleting a file.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != 0) {
				Log.i(logTag, "[###] Widget deleted: " + appWidgetId);
				final String dataDirectory = StorageUtils.getDataDirectory(context);
				final File deleteMe = new File(dataDirectory + "widget_preferences_" + appWidgetId + ".xml");
				deleteMe.delete();
				// Returns early, so a handled deletion skips the generic onReceive log.
				return;
			}
		}

		Log.i(logTag, "MyWidget: onReceive()");
	}

	// ############################################################################
	// Subclass API
	// ############################################################################

	abstract void updateWidget(
			final Context context,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds);
}
