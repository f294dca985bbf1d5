/*
 * Shows a dialog that lists apps with checkboxes so the user can pick which ones a batch action
 * runs on. It can also offer an app/data/both choice and a kill-or-skip choice for running apps.
 * The shared selectedApps set holds the selection: row checkboxes, the radio groups, the select
 * and deselect buttons and the add-package sub-dialog all edit it and then refresh the adapter,
 * which redraws the checkboxes from it. Pressing the action button closes the dialog and passes
 * the ticked apps, in list order, with the chosen flags and mode to the RunnableForApps callback.
 */
package com.pridatia.TitaniumBackup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pridatia.TitaniumBackup.data.MyAppDisplayInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.Processes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class MyBatchConfirmDialog extends Dialog {
	/**
	 * Receives the confirmed apps; e_a is true when the app-and-data or app-only choice is
	 * checked, e_d when app-and-data or data-only is checked, and myMode comes from the
	 * kill-or-skip choice.
	 */
	public static interface RunnableForApps {
		public void run(ArrayList<MyAppInfo> mal, boolean e_a, boolean e_d, Processes.MyMode myMode);
	}
	private final MyArrayAdapter<MyAppInfo> theAdapter;
	private final ArrayList<MyAppInfo> listElems;
	/**
	 * This is the set object passed in, not a copy, so the caller's set changes as the user ticks
	 * rows; the order sent to the callback comes from listElems, not from this set.
	 */
	private final Set<MyAppInfo> selectedApps;
	private final String actionButtonText;
	private final boolean canDoAppOrDataAlone, canKillOrSkip, canAddPackages;
	private final RunnableForApps onListConfirmed;

	public MyBatchConfirmDialog(ArrayList<MyAppInfo> listElems, String actionButtonText, boolean canDoAppOrDataAlone, boolean canKillOrSkip, Context context, RunnableForApps onListConfirmed) {
		// Starts with every listed app selected and hides the add-package button.
		this(listElems, new HashSet<MyAppInfo>(listElems), actionButtonText, canDoAppOrDataAlone, canKillOrSkip, false, context, onListConfirmed);
	}

	public MyBatchConfirmDialog(ArrayList<MyAppInfo> listElems, Set<MyAppInfo> selectedApps, String actionButtonText, boolean canDoAppOrDataAlone, boolean canKillOrSkip, boolean canAddPackages, Context context, RunnableForApps onListConfirmed) {
		super(context, R.style.Dialog_NoTitle);
		this.onListConfirmed = onListConfirmed;
		this.listElems = listElems;
		this.actionButtonText = actionButtonText;
		this.canDoAppOrDataAlone = canDoAppOrDataAlone;
		this.canKillOrSkip = canKillOrSkip;
		this.canAddPackages = canAddPackages;
		this.selectedApps = selectedApps;

		// Each row's checkbox state is rebuilt from selectedApps whenever the row is bound, so
		// code that edits the set calls notifyDataSetChanged to redraw.
		this.theAdapter = new MyArrayAdapter<MyAppInfo>(getContext(), R.layout.batchconfirmdialog_row, listElems) {
			@Override
			public View myGetView(int position, View v, ViewGroup parent) {
				final MyAppInfo appInfo = getItem(position);
				final MyAppDisplayInfo appDisplayInfo = appInfo.getDisplayInfo(context);

				final CheckBox tt = (CheckBox) v.findViewById(R.id.batchconfirmdialogrow_checkbox);
				tt.setTextColor(appDisplayInfo.theColor);
				tt.setText(appDisplayInfo.theLabel);
				tt.setPaintFlags(appDisplayInfo.getPaintFlags(tt));
				// The app/data radio group is read each time a row is bound, so the enabled state
				// follows the current choice.
				final RadioGroup radioGroup = (RadioGroup) MyBatchConfirmDialog.this.findViewById(R.id.batchconfirmdialog_radioGroup_appAndData);
				tt.setEnabled(canBeSelected(appInfo, radioGroup));
				// A reused row view may still hold the listener of the app it showed before, so
				// the listener is cleared before setChecked; otherwise setting the box would add
				// or remove the wrong app.
				tt.setOnCheckedChangeListener(null);
				tt.setChecked(selectedApps.contains(appInfo));
				tt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						if (isChecked) {
							selectedApps.add(appInfo);
						} else {
							selectedApps.remove(appInfo);
						}
					}
				});

				final ImageView img = (ImageView) v.findViewById(R.id.batchconfirmdialogrow_icon);
				appInfo.applyAppIcon(img);
				return v;
			}
		};
	}

	/**
	 * An app is selectable unless the data-only choice is checked and appExistsOrIsVirtual returns
	 * false.
	 */
	private static boolean canBeSelected(MyAppInfo appInfo, RadioGroup radioGroup) {
		return (radioGroup.getCheckedRadioButtonId() != R.id.batchconfirmdialog_choice_data)
				|| appInfo.appExistsOrIsVirtual();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_confirm_dialog);

		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.batchconfirmdialog_radioGroup_appAndData);
		if (!canDoAppOrDataAlone) {
			radioGroup.setVisibility(View.GONE);
		}
		// Changing the choice drops apps that are no longer selectable; for example, switching to
		// data-only removes apps whose appExistsOrIsVirtual is false, so disabled rows are never
		// sent to the callback.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup radioGroup, int i) {
				for (MyAppInfo appInfo: listElems) {
					if (!canBeSelected(appInfo, radioGroup)) {
						selectedApps.remove(appInfo);
					}
				}
				theAdapter.notifyDataSetChanged();
			}
		});

		final RadioGroup killOrSkip = (RadioGroup) findViewById(R.id.batchconfirmdialog_radioGroup_killOrSkip);
		if (!canKillOrSkip) {
			killOrSkip.setVisibility(View.GONE);
		}

		final ListView list = (ListView) findViewById(R.id.batchconfirmdialog_list);
		list.setAdapter(theAdapter);

		final Button actionButton = (Button) findViewById(R.id.batchconfirmdialog_action);
		actionButton.setText(actionButtonText);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the callback runs, and the checked list is built
				// by walking listElems, so apps reach the callback in list order, including any
				// added at the top.
				dismiss();
				ArrayList<MyAppInfo> checkedAppList = new ArrayList<MyAppInfo>();
				for (MyAppInfo appInfo: listElems) {
					if (selectedApps.contains(appInfo)) {
						checkedAppList.add(appInfo);
					}
				}

				// process selection
				final int checkedRadioId = radioGroup.getCheckedRadioButtonId();
				// App-and-data makes both flags true, app-only gives e_a true and e_d false, and
				// data-only the reverse; if nothing in the group is checked, the id is -1 and both
				// are false.
				final boolean
					e_a = checkedRadioId == R.id.batchconfirmdialog_choice_appAndData || checkedRadioId == R.id.batchconfirmdialog_choice_app,
					e_d = checkedRadioId == R.id.batchconfirmdialog_choice_appAndData || checkedRadioId == R.id.batchconfirmdialog_choice_data;
				final Processes.MyMode myMode;
				// One of the kill or skip choices must be checked, even when that group is hidden,
				// or this click throws a RuntimeException.
				switch (killOrSkip.getCheckedRadioButtonId()) {
					case R.id.batchconfirmdialog_choice_kill: myMode = Processes.MyMode.IF_RUNNING_KILL_AND_PROCEED_ELSE_PROCEED; break;
					case R.id.batchconfirmdialog_choice_skip: myMode = Processes.MyMode.IF_RUNNING_ABORT_ELSE_PROCEED; break;
					default: throw new RuntimeException();
				}
				onListConfirmed.run(checkedAppList, e_a, e_d, myMode);
			}
		});

		final Button button_selectAll = (Button) findViewById(R.id.batchconfirmdialog_select_all);
		button_selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Select-all ticks only apps that are selectable under the current app/data choice
				// and leaves disabled rows unticked.
				for (MyAppInfo appInfo: listElems) {
					if (canBeSelected(appInfo, radioGroup)) {
						selectedApps.add(appInfo);
					}
				}
				theAdapter.notifyDataSetChanged();
			}
		});

		final Button button_deselectAll = (Button) findViewById(R.id.batchconfirmdialog_deselect_all);
		button_deselectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedApps.clear();
				theAdapter.notifyDataSetChanged();
			}
		});

		final Button button_addCustomPackageName = (Button) findViewById(R.id.button_add_custom_package_name);
		// Hiding the button is all that canAddPackages controls; the listener below is set either
		// way.
		if (!canAddPackages) {
			button_addCustomPackageName.setVisibility(View.GONE);
		}
		button_addCustomPackageName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This sub-dialog asks for a package name and adds it to this dialog's list and
				// selection.
				new Dialog(getContext()) {
					@Override
					public void onCreate(Bundle savedInstanceState) {
						setTitle(R.string.enter_package_name_to_add);
						setContentView(R.layout.dialog_choose_package_name);

						final EditText editText_packageName = (EditText) findViewById(R.id.editText_enter_package_name);
						final Button button_addThisPackage = (Button) findViewById(R.id.button_add_this_package);

						button_addThisPackage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dismiss();
								// Surrounding spaces are trimmed, and blank input only closes the
								// sub-dialog.
								String packageName = editText_packageName.getText().toString().trim();
								if (packageName.equals("")) {
									return;
								}
								MyAppInfo appInfo = null;
								// An entry with the same packageName is reused, so typing a
								// package already in the list just ticks it instead of adding a
								// duplicate row.
								for (final MyAppInfo _appInfo: listElems) {
									if (packageName.equals(_appInfo.packageName)) {
										appInfo = _appInfo;
										break;
									}
								}
								// An unknown name becomes a new MyAppInfo labelled with the
								// package name and is inserted at index 0, so it shows first and
								// is sent first. This changes the list the caller passed in.
								if (appInfo == null) {
									appInfo = new MyAppInfo(packageName, false, getContext().getPackageManager());
									appInfo.appGuiLabel = packageName;
									listElems.add(0, appInfo);
								}
								// Adding to the set has no effect if the app is already ticked.
								selectedApps.add(appInfo);
								theAdapter.notifyDataSetChanged();
							}
						});
					}
				}.show();
			}
		});
	}
}
