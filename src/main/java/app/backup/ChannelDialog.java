/*
 * Dialog for adding or editing one schedule channel. The constructor takes the current values, and
 * onCreate loads them into the layout's spinners, time picker and seven day checkboxes. The save,
 * delete and cancel buttons each get a separate listener class. The target spinner mixes two item
 * kinds in one list: a header, then local labels from LabelStore, then remote channels from
 * ChannelMap. deleteChannel removes the channel row from the schedule database and then runs the
 * onChanged callback.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class ChannelDialog extends Dialog {
    private final boolean editing;
    /**
     * Row _id of the channel in the channels table; package-visible and used as the delete key by
     * deleteChannel.
     */
    final long channelId;
    private final int dayFlags;
    private final int hour;
    private final int minute;
    private final String ringtoneName;
    /**
     * Either target id may be null; onCreate compares localTargetId only against BackupItem
     * entries and remoteTargetId only against NamedItem entries.
     */
    private final Long localTargetId;
    private final Long remoteTargetId;
    private final SyncConditions.PowerCondition vibrateMode;
    private final ScheduleDbHelper.OnFinishedAction repeatMode;
    /**
     * Callback run by deleteChannel after the row is deleted.
     */
    final Runnable onChanged;

    public ChannelDialog(final boolean editing, final long channelId, final String ringtoneName, final Long localTargetId, final Long remoteTargetId, final SyncConditions.PowerCondition vibrateMode, final ScheduleDbHelper.OnFinishedAction powerMode, final int hour, final int minute, final int dayFlags, final Runnable onChanged, final Context context) {
        super(context);

        this.editing = editing;
        this.channelId = channelId;
        this.ringtoneName = ringtoneName;
        this.localTargetId = localTargetId;
        this.remoteTargetId = remoteTargetId;
        this.vibrateMode = vibrateMode;
        this.repeatMode = powerMode;
        this.dayFlags = dayFlags;
        this.hour = hour;
        this.minute = minute;
        this.onChanged = onChanged;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(editing ? R.string.add_schedule_channel : R.string.edit_schedule_channel);

        this.setContentView(R.layout.edit_schedule_channel);

        final Spinner action_spinner = (Spinner)findViewById(R.id.action_spinner);
        final Spinner target_spinner = (Spinner)findViewById(R.id.target_spinner);
        final Spinner repeat_spinner = (Spinner)findViewById(R.id.vibrate_spinner);
        final Spinner power_mode_spinner = (Spinner)findViewById(R.id.power_mode_spinner);

        // Enum ordinals are used as spinner positions, so the spinner entries must stay in the
        // same order as the enum constants.
        power_mode_spinner.setSelection(this.repeatMode.ordinal());
        repeat_spinner.setSelection(this.vibrateMode.ordinal());

        // Index 0 is always the header item, so the list is never empty and position 0 is a valid
        // fallback selection.
        final ArrayList targets = new ArrayList();
        targets.add(new HeaderItem(this.getContext().getString(R.string.channel_local_targets)));

        for (final Object element : LabelStore.getAllLabels(this.getContext())) {
            final BackupItem backupItem = (BackupItem)element;
            // customName is set from the local_destination_template resource, formatted with the
            // label name.
            backupItem.customName = this.getContext().getString(R.string.local_destination_template, backupItem.name);
            targets.add(backupItem);
        }

        final Map channels = ChannelMap.getChannelMap(this.getContext());

        final Set entrySet = channels.entrySet();

        // Each map entry is a channel id (Long key) and its name (String value); both the plain
        // name and a formatted display name go into the NamedItem.
        for (final Object entry : entrySet) {
            final String channelName = (String)((Map.Entry)entry).getValue();
            final String customName = this.getContext().getString(R.string.remote_destination_template, ((Map.Entry)entry).getValue());

            targets.add(new NamedItem(((Long)((Map.Entry)entry).getKey()).longValue(), channelName, customName));
        }

        final ArrayAdapter localTargetAdapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, targets);
        localTargetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target_spinner.setAdapter(localTargetAdapter);

        boolean selected = false;

        // Because && binds tighter than ||, the condition is two separate tests; the first item
        // matching either id wins and the loop stops.
        for (int i = 0; i < targets.size(); i++) {
            final ListItem item = (ListItem)targets.get(i);

            // Compare the element to the specified IDs to find the target.
            if (this.localTargetId != null && item instanceof BackupItem && ((BackupItem)item).getSize() == this.localTargetId
                    || this.remoteTargetId != null && item instanceof NamedItem && ((NamedItem)item).getSize() == this.remoteTargetId) {
                target_spinner.setSelection(i);
                selected = true;
                break;
            }
        }

        // With no match, or with both ids null, the header at position 0 is selected.
        if (!selected) {
            target_spinner.setSelection(0);
        }

        final TimePicker timePicker = (TimePicker)findViewById(R.id.timePicker);

        final CheckBox sundayCheckbox = (CheckBox)findViewById(R.id.checkBoxSunday);
        final CheckBox mondayCheckbox = (CheckBox)findViewById(R.id.checkBoxMonday);
        final CheckBox tuesdayCheckbox = (CheckBox)findViewById(R.id.checkBoxTuesday);
        final CheckBox wednesdayCheckbox = (CheckBox)findViewById(R.id.checkBoxWednesday);
        final CheckBox thursdayCheckbox = (CheckBox)findViewById(R.id.checkBoxThursday);
        final CheckBox fridayCheckbox = (CheckBox)findViewById(R.id.checkBoxFriday);
        final CheckBox saturdayCheckbox = (CheckBox)findViewById(R.id.checkBoxSaturday);

        // actionNames holds the stored values and actionTitles the shown text at the same
        // positions; the save listener is given actionNames as well.
        final String[] actionNames = this.getContext().getResources().getStringArray(R.array.channel_types);
        final String[] actionTitles = ActivityNavigator.getActionTitles(actionNames, this.getContext());

        final ArrayAdapter actionAdapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, actionTitles);
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        action_spinner.setAdapter(actionAdapter);

        // ringtoneName is matched against the stored values, not the titles; if none is equal the
        // spinner keeps its default position.
        for (int i = 0; i < actionNames.length; i++) {
            if (actionNames[i].equals(this.ringtoneName)) {
                action_spinner.setSelection(i);
                break;
            }
        }

        timePicker.setCurrentHour(this.hour);
        timePicker.setCurrentMinute(this.minute);

        // dayFlags holds one bit per day, from Sunday in bit 0 (0x1) up to Saturday in bit 6
        // (0x40); for example 0x22 checks Monday (0x2) and Friday (0x20).
        sundayCheckbox.setChecked((this.dayFlags & 0x1) != 0);
        mondayCheckbox.setChecked((this.dayFlags & 0x2) != 0);
        tuesdayCheckbox.setChecked((this.dayFlags & 0x4) != 0);
        wednesdayCheckbox.setChecked((this.dayFlags & 0x8) != 0);
        thursdayCheckbox.setChecked((this.dayFlags & 0x10) != 0);
        fridayCheckbox.setChecked((this.dayFlags & 0x20) != 0);
        saturdayCheckbox.setChecked((this.dayFlags & 0x40) != 0);

        // The day limit listener is attached only after the initial setChecked calls, so a stored
        // schedule with many days is not cut back while loading. It is attached only when
        // LicenseChecker reports not initialized.
        if (!LicenseChecker.isInitialized()) {
            final DayFlagListener dayFlagListener = new DayFlagListener(this, sundayCheckbox, mondayCheckbox, tuesdayCheckbox, wednesdayCheckbox, thursdayCheckbox, fridayCheckbox, saturdayCheckbox);
            sundayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            mondayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            tuesdayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            wednesdayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            thursdayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            fridayCheckbox.setOnCheckedChangeListener(dayFlagListener);
            saturdayCheckbox.setOnCheckedChangeListener(dayFlagListener);
        }

        final Button saveButton = (Button)findViewById(R.id.saveButton);
        final Button deleteButton = (Button)findViewById(R.id.deleteButton);
        final Button cancelButton = (Button)findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new CancelListener(this));
        // The save listener receives every input widget and reads them itself when clicked.
        saveButton.setOnClickListener(new SaveChannelClickListener(this, action_spinner, actionNames, sundayCheckbox, mondayCheckbox, tuesdayCheckbox, wednesdayCheckbox, thursdayCheckbox, fridayCheckbox, saturdayCheckbox, timePicker, target_spinner, power_mode_spinner, repeat_spinner));
        deleteButton.setVisibility(this.editing ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new CancelEditClickListener(this));
    }

    /**
     * Deletes the row whose _id equals channelId, closes the database, then runs onChanged; it
     * does not dismiss the dialog itself.
     */
    public final void deleteChannel() {
        final Context context = this.getContext();

        final SQLiteDatabase db = new ScheduleDbHelper(context).getWritableDatabase();
        db.delete("channels", "_id = " + this.channelId, null);
        db.close();

        this.onChanged.run();
    }
}
