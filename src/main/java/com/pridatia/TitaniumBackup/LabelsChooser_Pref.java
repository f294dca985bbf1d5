/*
 * Preference dialog for picking which labels are synced, stored under the Dropbox backup labels
 * preference. The stored value is either "all" or label ids, each followed by a comma.
 * onCreateDialogView parses the current value, loads every label into listOfLabels and marks the
 * chosen ones. The row checkboxes write straight into those items, and onDialogClosed turns them
 * back into a string. onCreateDialogView must therefore run before onDialogClosed, which reads the
 * fields it sets.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MyFilterDialog.id_label;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.view.ColoredRectView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class LabelsChooser_Pref extends DialogPreference {
	// ////////////////////////////////////////////////////////
	// public constructors
	// ////////////////////////////////////////////////////////
	public LabelsChooser_Pref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ////////////////////////////////////////////////////////
	// control form nodes
	// ////////////////////////////////////////////////////////
	private CheckBox checkBox_sync_everything;

	// ////////////////////////////////////////////////////////
	// create dialog layout method
	// ////////////////////////////////////////////////////////
	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		// get current preference value
		String currentPrefValue = SettingsActivity.getPref_dropboxBackupLabels(getSharedPreferences());
		Set<Long> chosenLabels = getChosenLabels(currentPrefValue);

		// list labels and initially check the ones associated with
		// the preference value
		listOfLabels = new ArrayList<MyFilterDialog.id_label>();
		TBLabels.getAll(listOfLabels, getContext());
		// Each label gets an explicit flag, so any label missing from the stored value starts
		// unchecked.
		for(id_label label : listOfLabels)
			label.isChecked = chosenLabels.contains(label.id);

		// create listview to show labels and associated checkboxes
		final ListView listView = (ListView) view.findViewById(R.id.listView_labels);
		ArrayAdapter<id_label> theAdapter = new MyArrayAdapter<id_label>(getContext(), R.layout.filterdialog_row,
				listOfLabels) {
			@Override
			public View myGetView(int position, View v, ViewGroup parent) {
				final id_label item = getItem(position);
				CheckBox tt = (CheckBox) v.findViewById(R.id.filter_label);
				// hide "edit label" button
				v.findViewById(R.id.button_label_edit).setVisibility(View.GONE);
				// show proper color
				ColoredRectView customCategoryColorView = (ColoredRectView) v.findViewById(R.id.customCategoryColorView);
				// ORing in 0xff000000 forces full alpha, so a color stored without an alpha byte
				// still shows as opaque.
				customCategoryColorView.setColor(item.color | 0xff000000);
				// show checkbox
				tt.setOnCheckedChangeListener(null);
				tt.setChecked(item.isChecked);
				tt.setText(item.label);
				// setup callback
				tt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						// Only the item's flag changes here; nothing is saved until the dialog
						// closes with OK.
						item.isChecked = b;
					}
				});
				return v;
			}
		};
		listView.setAdapter(theAdapter);

		// checkbox and visibility handler for whole listview
		checkBox_sync_everything = (CheckBox) view.findViewById(R.id.checkbox_synchronize_everything);
		checkBox_sync_everything.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The list is hidden, not cleared, so the per-label checks survive toggling
				// "everything" off again.
				listView.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
			}
		});
		// This runs after the listener is attached, so the visibility follows the state. The
		// listener fires only when the state actually changes from the unchecked default.
		checkBox_sync_everything.setChecked(currentPrefValue.equals(PREF_VALUE_SYNCHRONIZE_ALL));

		// done
		return view;
	}

	/**
	 * For example, "3,7," gives {3, 7}, because split drops the trailing empty token. "all" gives
	 * an empty set, and "" splits to one empty token, which is skipped. A non-numeric token makes
	 * parseLong throw NumberFormatException.
	 */
	public static Set<Long> getChosenLabels(String currentPrefValue) {
		Set<Long> chosenLabels = new HashSet<Long>();
		if(!currentPrefValue.equals(PREF_VALUE_SYNCHRONIZE_ALL))
			for(String tmp : currentPrefValue.split(",")) {
				// This skips empty tokens produced by a leading or doubled comma.
				if(tmp.equals(""))
					continue;
				chosenLabels.add(Long.parseLong(tmp));
			}
		return chosenLabels;
	}

	// ////////////////////////////////////////////////////////
	// dialog close event
	// ////////////////////////////////////////////////////////
	private ArrayList<id_label> listOfLabels;

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The value is built on every close but written only for a positive result.
		StringBuilder prefValue = new StringBuilder();

		// generate new value
		if(checkBox_sync_everything.isChecked())
			prefValue.append(PREF_VALUE_SYNCHRONIZE_ALL);
		else {
			// Checked ids are written in list order, each followed by a comma, e.g. "3,7,". With
			// none checked the value is the empty string, which means no labels, unlike "all".
			for(id_label label : listOfLabels)
				if(label.isChecked)
					prefValue.append(label.id).append(",");
		}

		// save new value
		if(positiveResult)
			getPreferenceManager().getSharedPreferences().edit()
					.putString(getKey(), prefValue.toString()).commit();

		// in all cases, notify parent class
		super.onDialogClosed(positiveResult);
	}

	// ////////////////////////////////////////////////////////
	// public constants
	// ////////////////////////////////////////////////////////
	public static final String PREF_VALUE_SYNCHRONIZE_ALL = "all";
}
