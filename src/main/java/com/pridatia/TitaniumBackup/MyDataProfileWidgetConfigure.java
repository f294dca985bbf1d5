/*
 * Configuration screen for a newly placed data-profile widget: it loads the widget's preference
 * XML and pins a create/cancel button bar to the bottom. On apply, it refreshes only the widget
 * being configured.
 */
package com.pridatia.TitaniumBackup;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class MyDataProfileWidgetConfigure extends MyAbstractWidgetConfigure
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.my_data_profile_widget_preferences);

		View preferenceView = findViewById(R.layout.my_widget_preferences_actions);

		if (preferenceView == null)
		{
			preferenceView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.my_widget_preferences_actions, null);
		}

		// Added on top of the preference list with bottom gravity, so the button bar sits at the
		// screen's lower edge.
		addContentView(preferenceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		// The buttons are looked up only after addContentView, because an inflated bar is not in
		// the activity's view hierarchy until then.
		setupButtons((Button)findViewById(R.id.button_widget_settings_create),
				(Button)findViewById(R.id.button_widget_settings_cancel));
	}

	@Override
	protected final void applyWidget()
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		// widgetId comes from the base class; the one-element array limits the refresh to the
		// widget just configured.
		MyDataProfileWidget.updateWidgets(this, appWidgetManager, new int[] { widgetId });
	}
}
