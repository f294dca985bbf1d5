/*
 * Base configuration screen for a home-screen widget. It reads the widget id from the launching
 * intent, points the preference screen at a per-widget shared-preferences file, and on finish
 * reports the id back with the current result code. Subclasses build the UI, call
 * setButtonListeners to wire the OK and Cancel buttons, and receive onConfigured only when the
 * result is OK. Because resultCode starts as RESULT_CANCELED, leaving the screen in any way that
 * does not set it to OK reports a cancellation.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Button;

public abstract class MyAbstractWidgetConfigure extends PreferenceActivity {
	// ############################################################################
	// Accessors for subclasses
	// ############################################################################

	protected int appWidgetId;
	protected int resultCode;

	// ############################################################################
	// Activity interface
	// ############################################################################

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		this.resultCode = Activity.RESULT_CANCELED;
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// Each widget id gets its own preference file, e.g. id 7 uses widget_preferences_7;
		// MyAbstractWidget deletes the matching file when that widget is removed.
		final String sharedPreferencesName = "widget_preferences_" + this.appWidgetId;
		getPreferenceManager().setSharedPreferencesName(sharedPreferencesName);
	}

	// ############################################################################
	// Common code for subclasses
	// ############################################################################

	protected final void setButtonListeners(final Button ok, final Button cancel) {
		ok.setOnClickListener(new WidgetConfigureOkListener(this));
		cancel.setOnClickListener(new WidgetConfigureCancelListener(this));
	}

	@Override
	public void finish() {
		// The widget id is always returned in the result intent, whether the result code is OK or
		// canceled.
		Log.i(getClass().getSimpleName(), "[###] Widget configured: " + this.appWidgetId);
		final Intent extras = new Intent();
		extras.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
		setResult(this.resultCode, extras);
		super.finish();

		// onConfigured runs only after the result has been set and the activity is finishing.
		if (this.resultCode == Activity.RESULT_OK) {
			onConfigured();
		}
	}

	// ############################################################################
	// Subclass API
	// ############################################################################

	protected abstract void onConfigured();
}
