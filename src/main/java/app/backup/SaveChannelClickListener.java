/*
 * Writes the channel dialog's settings into the channels row whose _id is dialog.channelId, after
 * dismissing the dialog, and then runs dialog.onChanged. The enabled column isn't written, so a
 * save keeps it as it was.
 */
package app.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

final class SaveChannelClickListener implements android.view.View.OnClickListener
{

  private ChannelDialog dialog;
  private Spinner actionSpinner;
  private String[] actionNames;
  private CheckBox dayBox1, dayBox2, dayBox3, dayBox4, dayBox5, dayBox6, dayBox7;
  private TimePicker timePicker;
  private Spinner filterSpinner, onFinishedSpinner, powerSpinner;

  SaveChannelClickListener(ChannelDialog dialog, Spinner actionSpinner, String[] actionNames, CheckBox dayBox1, CheckBox dayBox2, CheckBox dayBox3, CheckBox dayBox4, CheckBox dayBox5, CheckBox dayBox6, CheckBox dayBox7,
      TimePicker timePicker, Spinner filterSpinner, Spinner onFinishedSpinner, Spinner powerSpinner)
  {
    super();
    this.dialog = dialog;
    this.actionSpinner = actionSpinner;
    this.actionNames = actionNames;
    this.dayBox1 = dayBox1;
    this.dayBox2 = dayBox2;
    this.dayBox3 = dayBox3;
    this.dayBox4 = dayBox4;
    this.dayBox5 = dayBox5;
    this.dayBox6 = dayBox6;
    this.dayBox7 = dayBox7;
    this.timePicker = timePicker;
    this.filterSpinner = filterSpinner;
    this.onFinishedSpinner = onFinishedSpinner;
    this.powerSpinner = powerSpinner;
  }

  @Override
  public final void onClick(View v)
  {
    dialog.dismiss();
    ActivityNavigator.Action selectedAction = null;
    int actionIndex = actionSpinner.getSelectedItemPosition();
    if (actionIndex != AdapterView.INVALID_POSITION)
      selectedAction = ActivityNavigator.Action.valueOf(actionNames[actionIndex]);
    assert selectedAction != null;
    int daysOfWeek = 0;
    // dayBox1 to dayBox7 become bits 0 to 6, the layout scheduleNextWakeup reads with bit 0 as
    // Sunday; ticking boxes 2 and 5 gives 2 + 16 = 18.
    if (dayBox1.isChecked()) daysOfWeek += 1;
    if (dayBox2.isChecked()) daysOfWeek += 2;
    if (dayBox3.isChecked()) daysOfWeek += 4;
    if (dayBox4.isChecked()) daysOfWeek += 8;
    if (dayBox5.isChecked()) daysOfWeek += 16;
    if (dayBox6.isChecked()) daysOfWeek += 32;
    if (dayBox7.isChecked()) daysOfWeek += 64;
    ContentValues data = new ContentValues();
    data.put("type", selectedAction.toString());
    data.put("daysOfWeek", daysOfWeek);
    // Clearing focus commits a value still being typed into the picker before its hour and minute
    // are read.
    timePicker.clearFocus();
    // Seconds after midnight: 14:30 gives 14 * 3600 + 30 * 60 = 52200.
    data.put("timeOfDay", timePicker.getCurrentHour().intValue() * 3600 + timePicker.getCurrentMinute().intValue() * 60);
    ListItem item = (ListItem) filterSpinner.getSelectedItem();
    // A BackupItem of the kind tested here fills filterByLabelId, a NamedItem fills
    // filterByFilterId, and anything else leaves both null; an item that passes both tests stops
    // the save with a RuntimeException.
    boolean isLabel = item instanceof BackupItem && ((BackupItem) item).type == BackupItem.BackupKind.TITANIUM_BACKUP;
    boolean isFilter = item instanceof NamedItem;
    if (isLabel && isFilter) throw new RuntimeException();
    data.put("filterByLabelId", isLabel ? Long.valueOf(item.getSize()) : null);
    data.put("filterByFilterId", isFilter ? Long.valueOf(item.getSize()) : null);
    // Spinner positions index the enums' declaration order, so both spinners must list their
    // entries in that order; position 2 here stores SYNC_TO_BOX.
    data.put("onFinished", ScheduleDbHelper.OnFinishedAction.values()[onFinishedSpinner.getSelectedItemPosition()].name());
    data.put("runOnPowerTypes", SyncConditions.PowerCondition.values()[powerSpinner.getSelectedItemPosition()].name());
    SQLiteOpenHelper dbHelper = new ScheduleDbHelper(dialog.getContext());
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.update("channels", data, "_id = " + dialog.channelId, null);
    db.close();
    dialog.onChanged.run();
  }
}
