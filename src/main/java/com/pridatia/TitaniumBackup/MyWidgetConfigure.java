package com.pridatia.TitaniumBackup;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class MyWidgetConfigure extends PreferenceActivity
{
	private int mAppWidgetId = 0;
	private int theResult = RESULT_CANCELED;

	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
			  AppWidgetManager.INVALID_APPWIDGET_ID);

		getPreferenceManager().setSharedPreferencesName("widget_preferences_" + mAppWidgetId);
		addPreferencesFromResource(R.xml.my_widget_preferences);

		// Find the "actions" layout
		View actionLayout = findViewById(R.layout.my_widget_preferences_actions);
		if (actionLayout == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
			  LAYOUT_INFLATER_SERVICE);
			actionLayout = layoutInflater.inflate(R.layout.my_widget_preferences_actions, null);
		}

		// Place at the bottom
		FrameLayout.LayoutParams layoutParams =
		  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

		// Add action buttons
		addContentView(actionLayout, layoutParams);

		Button button_create = (Button) findViewById(R.id.button_widget_settings_create);
		Button button_cancel = (Button) findViewById(R.id.button_widget_settings_cancel);

		button_create.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				theResult = RESULT_OK;
				finish();
			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				finish();
			}
		});
	}

	public void finish ()
	{
		Log.i (getClass().getSimpleName(), "[###] Widget configured: "+mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(theResult, resultValue);
		super.finish();

		// Rebuild the widget only if we got an "Ok"
		if (theResult == RESULT_OK)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
			  getApplicationContext());
			MyWidget.refreshWidget(this, appWidgetManager, new int[]{mAppWidgetId});
		}
	}
}
