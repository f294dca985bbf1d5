/*
 * Refreshes each data-profile home-screen widget from the action saved in that widget's own
 * preferences. The profile name goes into the label, and a tap starts
 * DataProfileWidgetActionActivity with the same action. The overridden updateWidgets only forwards
 * to the static method, so code without a provider instance can also refresh widgets.
 */
package com.pridatia.TitaniumBackup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.pridatia.TitaniumBackup.dataprofile.DataProfileHelper;
import com.pridatia.TitaniumBackup.widget.WidgetActionData;

public class MyDataProfileWidget extends MyAbstractWidget
{
	@Override
	final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		updateDataProfileWidgets(context, appWidgetManager, appWidgetIds);
	}

	public static void updateDataProfileWidgets(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int appWidgetId : appWidgetIds)
		{
			// Each widget id has its own preferences file, so settings for one widget never reach
			// another; for example, id 7 reads widget_preferences_7.
			SharedPreferences pref = context.getSharedPreferences(
					"widget_preferences_" + appWidgetId, Context.MODE_PRIVATE);

			String widgetAction = pref.getString("widgetAction", null);

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.mydataprofilewidget_layout);

			// When no action is stored, the label keeps its layout default and the click intent
			// below carries a null action.
			if (widgetAction != null)
			{
				// Only the profile-selection action is recognised; any other stored value throws,
				// which ends the loop for this widget and every later id.
				if (widgetAction.equals("ACTION_SELECT_DATA_PROFILE"))
				{
					String dataProfile = DataProfileHelper.getCurrentProfileName(context);

					if (dataProfile == null)
						dataProfile = context.getString(R.string.no_data_profile_chosen);

					views.setTextViewText(R.id.my_widget_text, dataProfile);
				}
				else
					throw new RuntimeException();
			}

			Intent actionIntent = new Intent(widgetAction, WidgetActionData.getDataUri(),
					context, DataProfileWidgetActionActivity.class);

			views.setOnClickPendingIntent(R.id.my_widget_button, PendingIntent.getActivity(
					context, 0, actionIntent, 0));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
