/*
 * Dialog that edits or deletes one row of the channels table in the schedule database. The
 * constructor takes the row's current values, and onCreate fills the spinners, time picker and day
 * checkboxes from them. The save and delete buttons open a fresh SchedulerDB connection, write,
 * close it, and then run modified_db_callback so the caller can reload. Actions are matched by
 * their displayed text, labels by id, and days are kept as a bitmask of SchedulerDB day flags.
 */
package com.pridatia.TitaniumBackup.schedules;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.BatchActivity;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyFilterDialog;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.TBLabels;
import com.pridatia.TitaniumBackup.tools.Vibrate;

import java.util.List;

public final class ScheduleEditorDialog extends Dialog {
	private final String theType;
	private final Long filterByLabelId;
	private final SchedulerDB.OnFinished_Action onFinished;
	/**
	 * Bitmask of SchedulerDB day flags; for example TUESDAY+FRIDAY is 18.
	 */
	private final int the_dow;
	/**
	 * _id of the channels row that both save and delete target.
	 */
	private final int schedule_id;
	private final int hours;
	private final int minutes;
	private final Runnable modified_db_callback;

	public ScheduleEditorDialog(int schedule_id, String theType,
			Long filterByLabelId, SchedulerDB.OnFinished_Action onFinished, int hours,
			int minutes, int the_dow, Runnable modified_db_callback,
			Context context) {
		super(context);
		this.schedule_id = schedule_id;
		this.theType = theType;
		this.filterByLabelId = filterByLabelId;
		this.onFinished = onFinished;
		this.the_dow = the_dow;
		this.hours = hours;
		this.minutes = minutes;
		this.modified_db_callback = modified_db_callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.edit_schedule);
		setContentView(R.layout.schedule_editor_dialog);
		final Spinner schedule_action_chooser = (Spinner) findViewById(R.id.schedule_action_chooser);

		final Spinner schedule_list_chooser = (Spinner) findViewById(R.id.schedule_list_chooser);
		
		final Spinner schedule_onFinished_chooser = (Spinner) findViewById(R.id.schedule_onFinished_chooser);
		// The position comes from the enum ordinal, and save maps the position back through
		// values(), so the spinner entries must stay in OnFinished_Action declaration order.
		schedule_onFinished_chooser.setSelection(onFinished.ordinal());

		List<MyFilterDialog.id_label> labels = TBLabels.getAll(getContext());
		// Puts a no-filtering choice at position 0, which is also the selection when the schedule
		// has no label filter.
		labels.add(0, new MyFilterDialog.id_label(null, 0L, getContext().getString(
				R.string.no_filtering), 0));
		ArrayAdapter<MyFilterDialog.id_label> listAdapter = new ArrayAdapter<MyFilterDialog.id_label>(
				getContext(), R.layout.filterselect_row, labels);
		listAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		schedule_list_chooser.setAdapter(listAdapter);
		// Labels are matched by id; if no label has the stored id, the loop selects nothing and
		// the spinner keeps its current selection.
		if (filterByLabelId != null) {
			for (int i = 0; i < labels.size(); i++)
				if (labels.get(i).id == filterByLabelId.longValue()) {
					schedule_list_chooser.setSelection(i);
					break;
				}
		} else
			schedule_list_chooser.setSelection(0);

		final TimePicker schedule_time_picker = (TimePicker) findViewById(R.id.schedule_time_picker);
		final CheckBox cb_mondays = (CheckBox) findViewById(R.id.schedule_checkbox_mondays), cb_tuesdays = (CheckBox) findViewById(R.id.schedule_checkbox_tuesdays), cb_wednesdays = (CheckBox) findViewById(R.id.schedule_checkbox_wednesdays), cb_thursdays = (CheckBox) findViewById(R.id.schedule_checkbox_thursdays), cb_fridays = (CheckBox) findViewById(R.id.schedule_checkbox_fridays), cb_saturdays = (CheckBox) findViewById(R.id.schedule_checkbox_saturdays), cb_sundays = (CheckBox) findViewById(R.id.schedule_checkbox_sundays);
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getContext(), R.array.schedulableActions,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		schedule_action_chooser.setAdapter(adapter);
		final String[] schedulableActions_localized = getContext()
				.getResources().getStringArray(R.array.schedulableActions);
		// valueOf throws IllegalArgumentException if theType is not a BatchAction name. The stored
		// type is shown by comparing its localized description with each schedulableActions entry;
		// with no match, the spinner keeps its current selection.
		final String theType_localized = getContext().getString(
				BatchActivity.getBatchActionDescriptionRes(BatchActivity.BatchAction.valueOf(theType)));
		for (int i = 0; i < schedulableActions_localized.length; i++)
			if (schedulableActions_localized[i].equals(theType_localized)) {
				schedule_action_chooser.setSelection(i);
				break;
			}
		schedule_time_picker.setCurrentHour(hours);
		schedule_time_picker.setCurrentMinute(minutes);
		// Each day has its own bit, so a nonzero AND means that day is set; for 18 only Tuesday
		// and Friday get checked.
		cb_mondays.setChecked((the_dow & SchedulerDB.MONDAY) != 0);
		cb_tuesdays.setChecked((the_dow & SchedulerDB.TUESDAY) != 0);
		cb_wednesdays.setChecked((the_dow & SchedulerDB.WEDNESDAY) != 0);
		cb_thursdays.setChecked((the_dow & SchedulerDB.THURSDAY) != 0);
		cb_fridays.setChecked((the_dow & SchedulerDB.FRIDAY) != 0);
		cb_saturdays.setChecked((the_dow & SchedulerDB.SATURDAY) != 0);
		cb_sundays.setChecked((the_dow & SchedulerDB.SUNDAY) != 0);

		// The listeners are attached after the initial setChecked calls, so a stored schedule with
		// more than two days loads unchanged; only later clicks are limited.
		if (!MainActivity.IS_PRO_VERSION) {
			CompoundButton.OnCheckedChangeListener biWeeklyLimiter = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton,
						boolean b) {
					// Counts all seven boxes after the change. On a third check the box that fired
					// is unchecked again, which calls this listener once more with a count of two,
					// so no second toast follows.
					int nr_checked = (cb_mondays.isChecked() ? 1 : 0)
							+ (cb_tuesdays.isChecked() ? 1 : 0)
							+ (cb_wednesdays.isChecked() ? 1 : 0)
							+ (cb_thursdays.isChecked() ? 1 : 0)
							+ (cb_fridays.isChecked() ? 1 : 0)
							+ (cb_saturdays.isChecked() ? 1 : 0)
							+ (cb_sundays.isChecked() ? 1 : 0);
					if (nr_checked > 2) {
						compoundButton.setChecked(false);
						Vibrate.vibrateShort(getContext());
						Toast.makeText(getContext(),
								R.string.donate_version_needed_to_schedule_more_than_biweekly,
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			cb_mondays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_tuesdays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_wednesdays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_thursdays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_fridays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_saturdays.setOnCheckedChangeListener(biWeeklyLimiter);
			cb_sundays.setOnCheckedChangeListener(biWeeklyLimiter);
		}

		final Button button_save = (Button) findViewById(R.id.schedule_editor_save);
		final Button button_delete = (Button) findViewById(R.id.schedule_editor_delete);
		final Button button_cancel = (Button) findViewById(R.id.schedule_editor_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before the database write; the captured views are still
				// read afterwards.
				dismiss();

				BatchActivity.BatchAction theNewType = null;
				final String selectedType = (String) schedule_action_chooser
						.getSelectedItem();
				// Reverse lookup from the selected display string to the BatchAction whose
				// description resource matches it.
				for (BatchActivity.BatchAction action : BatchActivity.BatchAction.values())
					if (getContext().getString(
							BatchActivity.getBatchActionDescriptionRes(action)).equals(
							selectedType)) {
						theNewType = action;
						break;
					}
				assert theNewType != null;

				// Adding distinct power-of-two flags equals OR-ing them; for example Monday and
				// Sunday give 1+64=65.
				int daysOfWeek = 0;
				if (cb_mondays.isChecked())
					daysOfWeek += SchedulerDB.MONDAY;
				if (cb_tuesdays.isChecked())
					daysOfWeek += SchedulerDB.TUESDAY;
				if (cb_wednesdays.isChecked())
					daysOfWeek += SchedulerDB.WEDNESDAY;
				if (cb_thursdays.isChecked())
					daysOfWeek += SchedulerDB.THURSDAY;
				if (cb_fridays.isChecked())
					daysOfWeek += SchedulerDB.FRIDAY;
				if (cb_saturdays.isChecked())
					daysOfWeek += SchedulerDB.SATURDAY;
				if (cb_sundays.isChecked())
					daysOfWeek += SchedulerDB.SUNDAY;

				ContentValues contentValues = new ContentValues();
				contentValues.put("type", theNewType.toString());
				contentValues.put("daysOfWeek", daysOfWeek);
				// Stored as seconds after midnight, so 14:30 becomes 14*3600+30*60=52200.
				contentValues.put("timeOfDay",
						schedule_time_picker.getCurrentHour() * 3600
								+ schedule_time_picker.getCurrentMinute() * 60);
				final MyFilterDialog.id_label selectedLabel = (MyFilterDialog.id_label) schedule_list_chooser
						.getSelectedItem();
				// Only labels of type TITANIUM_BACKUP store their id; any other selection writes
				// NULL to filterByLabelId.
				final boolean isLabelSelected = (selectedLabel.type == MyFilterDialog.LabelType.TITANIUM_BACKUP);
				contentValues.put("filterByLabelId",
						isLabelSelected ? Long.valueOf(selectedLabel.id) : null);
				// Stores the enum name, the same form as the DO_NOTHING default that the schema
				// upgrade gives the column.
				contentValues.put("onFinished", SchedulerDB.OnFinished_Action.values()[schedule_onFinished_chooser.getSelectedItemPosition()].name());

				SQLiteDatabase db = new SchedulerDB(getContext())
						.getWritableDatabase();
				// Updates only the row with this schedule's _id; columns not in contentValues,
				// such as enabled, keep their values.
				db.update("channels", contentValues, "_id = " + schedule_id,
						null);
				db.close();
				// The callback runs only after the row is written and the connection is closed.
				modified_db_callback.run();
			}
		});
		button_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

				SQLiteDatabase db = new SchedulerDB(getContext())
						.getWritableDatabase();
				// Deleting the channel fires the fkd_events_id_channel trigger from SchedulerDB,
				// which first removes that channel's events.
				db.delete("channels", "_id = " + schedule_id, null);
				db.close();
				modified_db_callback.run();
			}
		});
	}
}
