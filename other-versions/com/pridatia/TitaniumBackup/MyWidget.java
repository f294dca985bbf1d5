package com.pridatia.TitaniumBackup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

public class MyWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i(this.getClass().getSimpleName(), "MyWidget: onUpdate()");
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Static, so it can be called without a provider instance.
	 */
	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i : appWidgetIds) {
			// load preferences set for each widget
			final SharedPreferences prefs = context.getSharedPreferences("widget_preferences_" + i, Context.MODE_PRIVATE);
			
			final String widgetAction = prefs.getString("widgetAction", null);
			final String widgetFilterByLabel = prefs.getString("widgetFilterByLabel", "");
			final boolean useLabel = !widgetFilterByLabel.equals("");
			// A non-empty label value must parse as a long row id. Otherwise parsing throws, and
			// the remaining widgets in the loop are not updated.
			final Long labelRowId = useLabel ? Long.parseLong(widgetFilterByLabel) : null;
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.mywidget_layout);
			
			// update text of this widget
			if (widgetAction != null) {
				String text = context.getString(BatchActivity.a(x.valueOf(widgetAction), true));
				if (useLabel) text += " (" + ja.b(labelRowId, context).c + ")";
				updateViews.setTextViewText(R.id.my_widget_text, text);
			}
			
			// make this widget launch WidgetActionActivity when clicked
			Intent intent = new Intent(widgetAction, com.pridatia.TitaniumBackup.i.b_2.b(), context, WidgetActionActivity.class);
			if (labelRowId != null)	intent.putExtra("com.pridatia.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL", labelRowId);
			updateViews.setOnClickPendingIntent(R.id.my_widget_button, PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			appWidgetManager.updateAppWidget(i, updateViews);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
			final int deletedWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (deletedWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Log.i(this.getClass().getSimpleName(), "[###] Widget deleted: " + deletedWidgetId);
				// This path must name the same file that getSharedPreferences opens for
				// "widget_preferences_" plus the id. Otherwise the deleted widget's settings stay
				// on disk.
				final File prefFile = new File(com.pridatia.TitaniumBackup.i.at.c(context) + "widget_preferences_" + deletedWidgetId + ".xml");
				prefFile.delete();
				// Handled deletions return early, so the generic log line below is only written
				// for other broadcasts.
				return;
			}
		}
		Log.i(this.getClass().getSimpleName(), "MyWidget: onReceive()");
	}
}
