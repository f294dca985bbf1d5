package com.pridatia.TitaniumBackup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import app.backup.ActionLauncherActivity;
import app.backup.ActivityNavigator;
import app.backup.AppEntry;
import app.backup.LabelStore;

/** Home-screen widget running the action chosen in MyWidgetConfigure (kept in "widget_preferences_<id>"). */
public class MyWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refreshWidget(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) context.deleteSharedPreferences("widget_preferences_" + id);
	}

	public static void refreshWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		refreshWidget(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidget.class)));
	}

	/**
	 * Shows the action (for auto freeze/defrost, the one the next click does) with its app or label,
	 * and makes a click run it through ActionLauncherActivity.
	 */
	public static void refreshWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			SharedPreferences prefs = context.getSharedPreferences("widget_preferences_" + id, Context.MODE_PRIVATE);
			String actionName = prefs.getString("widgetAction", null);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mywidget_layout);
			if (actionName != null) {
				ActivityNavigator.Action action = ActivityNavigator.Action.valueOf(actionName);
				Intent intent = new Intent(actionName, null, context, ActionLauncherActivity.class)
						.putExtra("com.example.intent.extra.SCHEDULE_WIDGET_ID", id);
				String detail = prefs.getString("widgetFilterByLabel", "");
				if (MyWidgetConfigure.isSingleAppAction(action)) {
					String packageName = prefs.getString("widgetPackageName", "");
					try {
						if (action == ActivityNavigator.Action.ACTION_AUTO_FREEZE_DEFROST_LAUNCH_SINGLE_APP)
							action = AppEntry.isDisabledSetting(packageName, context.getPackageManager())
									? ActivityNavigator.Action.ACTION_DEFROST_AND_LAUNCH_SINGLE_APP : ActivityNavigator.Action.ACTION_FREEZE_SINGLE_APP;
					} catch (IllegalArgumentException e) {
						// Not installed (any more): the widget keeps the auto title.
					}
					detail = AppEntry.loadLabelByName(packageName, context.getPackageManager());
					intent.putExtra("com.example.intent.extra.SCHEDULE_PACKAGE_NAME", packageName)
							.putExtra("com.example.intent.extra.SCHEDULE_PASSWORD_HASH", prefs.getString("widgetPasswordHash", ""));
				} else if (!detail.equals("")) {
					long labelId = Long.parseLong(detail);
					detail = String.valueOf(LabelStore.getLabel(labelId, context));
					intent.putExtra("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL", labelId);
				}
				String text = ActivityNavigator.getActionTitle(action, context);
				views.setTextViewText(R.id.my_widget_text, detail.equals("") ? text : text + " (" + detail + ")");
				views.setOnClickPendingIntent(R.id.my_widget_button, PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			appWidgetManager.updateAppWidget(id, views);
		}
	}
}
