/*
 * Configuration screen for one home-screen widget: it fills the action, label and app choices,
 * keeps the chosen values in a shared-preferences file named after the widget id, and adds Create
 * and Cancel buttons at the bottom. finish reports the result to the widget host whenever the
 * screen closes; only after Create does it replace the entered password with its hash and refresh
 * the widget. The static helpers classify actions and hash passwords for other callers.
 */
package com.pridatia.TitaniumBackup;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import app.backup.ActivityNavigator;
import app.backup.BackupItem;
import app.backup.LabelStore;
import app.backup.WidgetPreferenceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyWidgetConfigure extends PreferenceActivity
{
	/**
	 * Stays 0 when the launching intent has no extras; with extras but no id it becomes
	 * AppWidgetManager.INVALID_APPWIDGET_ID.
	 */
	private int mAppWidgetId = 0;

	/** Actions that work on the one app named in the widget or schedule. */
	public static boolean isSingleAppAction(app.backup.ActivityNavigator.Action action) {
		// Decided by the constant's name, so ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP
		// counts, and so does any new constant ending in _SINGLE_APP.
		return action.name().endsWith("_SINGLE_APP");
	}

	/** Actions that restore the oldest or newest backup of that app. */
	public static boolean isArchiveAction(app.backup.ActivityNavigator.Action action) {
		// Both constants also end in _SINGLE_APP, so each archive action is also a single-app
		// action.
		return action == app.backup.ActivityNavigator.Action.ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP
				|| action == app.backup.ActivityNavigator.Action.ACTION_RESTORE_NEWEST_DATA_BACKUP_FOR_SINGLE_APP;
	}

	/** The stored form of a widget password: its SHA-1 digest in hex. */
	public static String hashPassword(String password) {
		try {
			// Hex of the SHA-1 digest of the UTF-8 bytes; any failure, including a null password,
			// is rethrown wrapped in a RuntimeException.
			return app.backup.ShellUtils.bytesToHex(java.security.MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Stays RESULT_CANCELED unless Create is pressed, so Back and Cancel both report a cancelled
	 * setup.
	 */
	private int theResult = RESULT_CANCELED;

	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
			  AppWidgetManager.INVALID_APPWIDGET_ID);

		// Must be set before the preferences are added so they bind to this widget's own file, for
		// example widget_preferences_7 for widget id 7.
		getPreferenceManager().setSharedPreferencesName("widget_preferences_" + mAppWidgetId);
		addPreferencesFromResource(R.xml.my_widget_preferences);

		// Choices: every action, a label for batch actions ("" = all apps), an app for single-app actions
		ActivityNavigator.Action[] actions = ActivityNavigator.Action.values();
		String[] actionNames = new String[actions.length];
		// Entry values are the enum constant names; their titles come from ActivityNavigator in
		// the same order.
		for (int i = 0; i < actions.length; i++) actionNames[i] = actions[i].name();
		ListPreference actionPref = (ListPreference) findPreference("widgetAction");
		actionPref.setEntries(ActivityNavigator.getActionTitles(actionNames, this));
		actionPref.setEntryValues(actionNames);

		ArrayList<BackupItem> labels = LabelStore.getAllLabels(this);
		// Index 0 holds the no-label choice with value "", so n labels give n + 1 entries and
		// label i sits at index i + 1.
		String[] labelNames = new String[labels.size() + 1], labelIds = new String[labels.size() + 1];
		labelNames[0] = getString(R.string.label_choice_none);
		labelIds[0] = "";
		for (int i = 0; i < labels.size(); i++) {
			labelNames[i + 1] = labels.get(i).toString();
			// The stored value for a label is its size field as a string.
			labelIds[i + 1] = String.valueOf(labels.get(i).size);
		}
		ListPreference labelPref = (ListPreference) findPreference("widgetFilterByLabel");
		labelPref.setEntries(labelNames);
		labelPref.setEntryValues(labelIds);

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		// Sorted by display label before both parallel arrays are filled, so names and package
		// names stay matched.
		Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
		String[] appNames = new String[apps.size()], packageNames = new String[apps.size()];
		for (int i = 0; i < apps.size(); i++) {
			appNames[i] = apps.get(i).loadLabel(pm).toString();
			packageNames[i] = apps.get(i).packageName;
		}
		ListPreference appPref = (ListPreference) findPreference("widgetPackageName");
		appPref.setEntries(appNames);
		appPref.setEntryValues(packageNames);

		// Find the "actions" layout
		View actionLayout = findViewById(R.layout.my_widget_preferences_actions);
		// The actions view is only inflated when it is not already found in the current content.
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

		// These buttons exist only after addContentView above, so the lookups must come after it.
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
		// "Create" needs an action
		button_create.setEnabled(actionPref.getValue() != null);
		// The listener receives the Create button for action changes made after the initial state
		// set above.
		actionPref.setOnPreferenceChangeListener(new WidgetPreferenceListener(this, button_create));
	}

	/**
	 * Overridden so each way of closing, Back included, returns the widget id with theResult to
	 * the host.
	 */
	public void finish ()
	{
		Log.i (getClass().getSimpleName(), "[###] Widget configured: "+mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(theResult, resultValue);
		// The prefs work below still runs after super.finish, which only schedules the close.
		super.finish();

		// Rebuild the widget only if we got an "Ok"
		if (theResult == RESULT_OK)
		{
			// Only the password's hash is kept
			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			String password = prefs.getString("widgetPassword", "");
			// The plain password is removed and replaced by its hash; an empty password stores an
			// empty hash rather than a hash of "".
			prefs.edit().remove("widgetPassword").putString("widgetPasswordHash", password.equals("") ? "" : hashPassword(password)).commit();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
			  getApplicationContext());
			// Redraws only this widget, now that its settings are final.
			MyWidget.refreshWidget(this, appWidgetManager, new int[]{mAppWidgetId});
		}
	}
}
