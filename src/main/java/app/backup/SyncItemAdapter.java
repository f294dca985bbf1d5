/*
 * Binds each row of the sync list, where every item is a SyncType. Rows for the three cloud types
 * are built from shared preferences plus a count of enabled channels whose onFinished action
 * targets that service. SCHEDULE rows are read from tabFactory.cursor at the row's adapter
 * position. Every bind attaches new listeners that carry the row's values. These listeners use
 * refresher and handler. The labels or filter tied to a row are drawn into a child group by
 * populateChannels.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

final class SyncItemAdapter extends InflatingArrayAdapter<MainActivity.SyncType> {
    /**
     * Supplies the activity used for strings, preferences and starting intents, and the cursor
     * that holds schedule rows.
     */
    final LastEventTabFactory tabFactory;
    /**
     * Run by ChannelEnabledListener after it writes a channel's enabled flag.
     */
    final Runnable refresher;
    /**
     * Handed to CloudSync.runSync by ManualSyncClickListener.
     */
    final Handler handler;
    /**
     * Passed to LastEventTabFactory.bindScheduleService on each schedule-row bind.
     */
    private View emptyView;

    SyncItemAdapter(LastEventTabFactory argTabFactory,
            Context argContext,
            int argCursorPosition,
            List<MainActivity.SyncType> argObjects,
            Handler argHandler,
            Runnable argRefresher,
            View argEmptyView) {
        super(argContext, R.layout.list_item_sync, argObjects);
        tabFactory = argTabFactory;
        refresher = argRefresher;
        handler = argHandler;
        emptyView = argEmptyView;
    }

    /**
     * Draws one small view per label or filter, showing its name in a type-specific text colour
     * and its colour swatch.
     */
    private void populateChannels(ArrayList<ListItem> channels, ViewGroup parent) {
        // Row views can be reused, so children from a previous bind are removed first. An empty
        // list leaves the group empty.
        parent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(tabFactory.activity);
        for (ListItem item : channels) {
            View view = inflater.inflate(R.layout.list_item_sync_channel, null);
            TextView channelName = (TextView)view.findViewById(R.id.sync_channel_name);
            ColorView channelColor = (ColorView)view.findViewById(R.id.sync_channel_color);
            if (item instanceof BackupItem) {
                // label
                channelName.setTextColor(0xff48e048);
                channelName.setText(((BackupItem)item).name);
                // The label's position field is used as an RGB colour. OR-ing 0xff000000 forces
                // full opacity, so 0x336699 becomes 0xff336699.
                channelColor.setColor(((BackupItem)item).position | 0xff000000);
            } else if (item instanceof NamedItem) {
                // filter
                channelName.setTextColor(0xff6060ff);
                channelName.setText(((NamedItem)item).label);
                // Filters get colour 0, which as an ARGB value is fully transparent.
                channelColor.setColor(0);
            } else {
                // Any other ListItem subtype throws rather than being drawn silently.
                throw new RuntimeException();
            }
            parent.addView(view);
        }
    }

    /**
     * Fills a row view for the item at position and replaces all of its listeners. Cloud types and
     * SCHEDULE take separate branches that reuse the same text views for different facts.
     */
    @Override public final void bindView(int position, View view, ViewGroup parent, boolean isDropDownView) {
        TextView syncType = (TextView)view.findViewById(R.id.sync_type_text);
        TextView timeOfDayTextView = (TextView)view.findViewById(R.id.sync_config_time);
        TextView enabledDaysTextView = (TextView)view.findViewById(R.id.sync_config_days);
        TextView lastSyncTextView = (TextView)view.findViewById(R.id.sync_config_timestamp);
        CheckBox enabledCheckBox = (CheckBox)view.findViewById(R.id.sync_enabled);
        Button showDetailsButton = (Button)view.findViewById(R.id.sync_details_button);
        Button openIntentButton = (Button)view.findViewById(R.id.sync_open_button);
        ViewGroup channelsViewGroup = (ViewGroup)view.findViewById(R.id.sync_channels);
        final ArrayList<ListItem> channels = new ArrayList<ListItem>();
        View noChannelsHelp = view.findViewById(R.id.help_no_labels);
        // Hidden on every bind and shown again only when a chosen label list matches nothing. This
        // way a reused view keeps no stale help.
        noChannelsHelp.setVisibility(View.GONE);

        final MainActivity.SyncType type = getItem(position);
        // INVISIBLE rather than GONE keeps the checkbox's space, so cloud rows keep the same
        // layout as schedule rows.
        enabledCheckBox.setVisibility(type == MainActivity.SyncType.SCHEDULE ? View.VISIBLE : View.INVISIBLE);
        if (type == MainActivity.SyncType.DROPBOX_SYNC
                || type == MainActivity.SyncType.BOX_SYNC
                || type == MainActivity.SyncType.GDRIVE_SYNC) {
            String title = null;
            int maxBackupsPerApp = 0;
            ScheduleDbHelper.OnFinishedAction onFinishedAction = null;
            String lastSyncStatsPrefName = null;
            String prefsName = null;
            String fullBackupLabels = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tabFactory.activity);

            // Each cloud case sets every value used below: its title, rotation limit, onFinished
            // action, timestamp key, settings screen and label setting.
            switch (type) {
                case DROPBOX_SYNC:
                    title = tabFactory.activity.getString(R.string.pref_sync_dropbox_title);
                    maxBackupsPerApp = PrefUtils.getDropboxMaxBackupsPerApp(prefs);
                    onFinishedAction = ScheduleDbHelper.OnFinishedAction.SYNC_TO_DROPBOX;
                    lastSyncStatsPrefName = "dropboxLastSyncTimestamp";
                    prefsName = "dropbox_preferences";
                    fullBackupLabels = PrefUtils.getDropboxBackupLabels(prefs);
                    break;
                case BOX_SYNC:
                    title = tabFactory.activity.getString(R.string.pref_sync_box_title);
                    maxBackupsPerApp = PrefUtils.getBoxMaxBackupsPerApp(prefs);
                    onFinishedAction = ScheduleDbHelper.OnFinishedAction.SYNC_TO_BOX;
                    lastSyncStatsPrefName = "boxLastSyncTimestamp";
                    prefsName = "box_preferences";
                    fullBackupLabels = PrefUtils.getBoxBackupLabels(prefs);
                    break;
                case GDRIVE_SYNC:
                    title = tabFactory.activity.getString(R.string.sync_google_drive_title);
                    maxBackupsPerApp = PrefUtils.getGdriveMaxBackupsPerApp(prefs);
                    onFinishedAction = ScheduleDbHelper.OnFinishedAction.SYNC_TO_GDRIVE;
                    lastSyncStatsPrefName = "gdriveLastSyncTimestamp";
                    prefsName = "gdrive_preferences";
                    fullBackupLabels = PrefUtils.getGdriveBackupLabels(prefs);
                    break;
                case SCHEDULE:
                default:
                    // SCHEDULE is already excluded by the enclosing condition, so reaching this
                    // means an unhandled type.
                    throw new RuntimeException();
            }

            syncType.setText(title);
            String maxBackups;
            // A limit of 0 shows the unlimited text and 1 shows the current-only text. Any other
            // value, such as 5, is formatted through backup_rotation_n as "5".
            switch (maxBackupsPerApp) {
                case 0:  maxBackups = tabFactory.activity.getString(R.string.pref_backup_rotation_unlimited); break;
                case 1:  maxBackups = tabFactory.activity.getString(R.string.backup_rotation_current); break;
                default: maxBackups = tabFactory.activity.getString(R.string.backup_rotation_n, Integer.toString(maxBackupsPerApp)); break;
            }
            // On cloud rows the time-of-day field shows the backup rotation limit instead.
            timeOfDayTextView.setText(tabFactory.activity.getString(R.string.max_backups) + ": " + maxBackups);

            // enabled days: num channels enabled
            ScheduleDbHelper helper = new ScheduleDbHelper(getContext());
            SQLiteDatabase db = helper.getWritableDatabase();
            // Counts enabled channels whose onFinished column holds this service's action name,
            // for example SYNC_TO_BOX for a Box row. The name is bound as a selection argument.
            Cursor channelCursor = db.query("channels", new String[] {"COUNT(*)"},
                    "enabled = 1 AND onFinished = ?",
                    new String[] { onFinishedAction.name() },
                    null, null, null);
            channelCursor.moveToNext();
            int numChannels = channelCursor.getInt(0);
            channelCursor.close();
            db.close();
            // On cloud rows the enabled-days field shows this channel count instead.
            enabledDaysTextView.setText(tabFactory.activity.getString(R.string.n_channels_enabled, Integer.toString(numChannels)));

            // A missing preference defaults to 0, which is shown as never synced. Stored values
            // are seconds and are multiplied by 1000 for the formatter, so 90 becomes 90000 ms.
            long lastSyncTimestamp = prefs.getLong(lastSyncStatsPrefName, 0);
            if (lastSyncTimestamp != 0) {
                lastSyncTextView.setText(tabFactory.activity.getString(R.string.sync_last_sync, DateTimeFormatter.formatDateTime(lastSyncTimestamp * 1000L)));
            } else {
                lastSyncTextView.setText(R.string.sync_none);
            }

            openIntentButton.setOnClickListener(new ManualSyncClickListener(this, type));
            // prefsName selects the settings screen that OpenSettingsClickListener asks PrefUtils
            // to open.
            showDetailsButton.setOnClickListener(new OpenSettingsClickListener(this, prefsName));

            // The label setting is first tried as a single filter id. A non-null result means it
            // names a filter, which is shown under the name ChannelMap returns.
            Long labelId = ChannelMap.parseIdOrNull(fullBackupLabels);
            if (labelId != null) {
                // a filter
                String filterName = ChannelMap.getChannelName(labelId, tabFactory.activity);
                channels.add(new NamedItem(labelId, filterName, filterName));
            } else {
                // "all" or a list of backup labels
                if (!fullBackupLabels.equals("all")) {
                    Set<Long> w = BackupConstants.parseLabelIds(fullBackupLabels);
                    for (BackupItem label : LabelStore.getAllLabels(tabFactory.activity)) {
                        // A label is matched on its size field (its id) against the parsed ids.
                        if (w.contains(label.size))
                            channels.add(label);
                    }
                    // Shown only when specific labels were chosen and none of them is among the
                    // labels LabelStore returns.
                    if (channels.isEmpty()) {
                        noChannelsHelp.setVisibility(View.VISIBLE);
                    }
                }
            }

            populateChannels(channels, channelsViewGroup);
        } else {
            // getColumnIndexOrThrow fails at once if the cursor lacks any column the row needs.
            final int colId = tabFactory.cursor.getColumnIndexOrThrow("_id");
            final int colType = tabFactory.cursor.getColumnIndexOrThrow("type");
            final int colEnabled = tabFactory.cursor.getColumnIndexOrThrow("enabled");
            final int colTimeOfDay = tabFactory.cursor.getColumnIndexOrThrow("timeOfDay");
            final int colDaysOfWeek = tabFactory.cursor.getColumnIndexOrThrow("daysOfWeek");
            final int colTimestamp = tabFactory.cursor.getColumnIndexOrThrow("timestamp");
            final int colFilterByLabel = tabFactory.cursor.getColumnIndexOrThrow("filterByLabelId");
            final int colFilterByFilter = tabFactory.cursor.getColumnIndexOrThrow("filterByFilterId");
            final int colRunOnPowerType = tabFactory.cursor.getColumnIndexOrThrow("runOnPowerTypes");
            final int colOnFinished = tabFactory.cursor.getColumnIndexOrThrow("onFinished");

            // Moves the shared cursor to this adapter position, so the cursor's row order must
            // match this item's index. The move also changes the current row for any other user of
            // tabFactory.cursor.
            tabFactory.cursor.moveToPosition(position);

            String typeColValue = tabFactory.cursor.getString(colType);
            boolean labelIdIsNotNull = !tabFactory.cursor.isNull(colFilterByLabel);
            // Boxed so that a null column stays null. The value is passed on to both click
            // listeners below.
            Long labelId = labelIdIsNotNull ? tabFactory.cursor.getLong(colFilterByLabel) : null;
            if (labelIdIsNotNull)
                channels.add(LabelStore.getLabel(labelId.longValue(), getContext()));
            boolean filterIdIsNotNull = !tabFactory.cursor.isNull(colFilterByFilter);
            Long filterId = filterIdIsNotNull ? tabFactory.cursor.getLong(colFilterByFilter) : null;
            if (filterIdIsNotNull) {
                String filterName = ChannelMap.getChannelName(filterId, tabFactory.activity);
                channels.add(new NamedItem(filterId, filterName, filterName));
            }

            populateChannels(channels, channelsViewGroup);

            // The type column must hold an ActivityNavigator.Action constant name, or valueOf
            // throws IllegalArgumentException. The same holds for the power and onFinished columns
            // below.
            syncType.setText(ActivityNavigator.getActionTitle(ActivityNavigator.Action.valueOf(typeColValue), getContext()));

            final long id = tabFactory.cursor.getLong(colId);
            SyncConditions.PowerCondition powerCondition = SyncConditions.PowerCondition.valueOf(tabFactory.cursor.getString(colRunOnPowerType));
            ScheduleDbHelper.OnFinishedAction onFinishedAction = ScheduleDbHelper.OnFinishedAction.valueOf(tabFactory.cursor.getString(colOnFinished));
            // timeOfDay is seconds after midnight: 30600 gives 510 minutes, so hours is 8 and min
            // is 30.
            int time = tabFactory.cursor.getInt(colTimeOfDay);
            int minutes = time / 60;
            final int hours = minutes / 60;
            final int min = minutes % 60;
            // Today's date with the time replaced is used only to format the time of day. The date
            // part is not displayed.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            String timeStr = DateTimeFormatter.formatTime(calendar.getTimeInMillis());
            timeOfDayTextView.setText(tabFactory.activity.getString(R.string.time_of_day, timeStr));

            // Bit 0x01 is Sunday, and each following bit is the next day, up to 0x40 for Saturday.
            // For example, 0x43 yields ", Sunday, Monday, Saturday".
            final int daysOfWeek = tabFactory.cursor.getInt(colDaysOfWeek);
            StringBuilder enabledDays = new StringBuilder();
            if ((daysOfWeek & 0x01) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.sunday));
            }
            if ((daysOfWeek & 0x02) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.monday));
            }
            if ((daysOfWeek & 0x04) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.tuesday));
            }
            if ((daysOfWeek & 0x08) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.wednesday));
            }
            if ((daysOfWeek & 0x10) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.thursday));
            }
            if ((daysOfWeek & 0x20) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.friday));
            }
            if ((daysOfWeek & 0x40) != 0) {
                enabledDays.append(", ").append(tabFactory.activity.getString(R.string.saturday));
            }
            String enabledDaysStr = enabledDays.toString();
            // cut off the first comma if necessary
            if (!enabledDaysStr.equals("")) {
                // Drops the leading ", " so 0x43 shows "Sunday, Monday, Saturday". A mask of 0
                // leaves an empty string.
                enabledDaysStr = enabledDaysStr.substring(2);
            }
            enabledDaysTextView.setText(enabledDaysStr);

            // A null timestamp means the schedule has not run yet. Otherwise seconds are converted
            // to milliseconds, as in the cloud branch.
            if (!tabFactory.cursor.isNull(colTimestamp)) {
                lastSyncTextView.setText(tabFactory.activity.getString(R.string.sync_last_sync, DateTimeFormatter.formatDateTime(tabFactory.cursor.getLong(colTimestamp) * 1000L)));
            } else {
                lastSyncTextView.setText(R.string.sync_none);
            }

            // Detaches the previous listener first. Otherwise setChecked on a reused view would
            // fire the old listener and write another channel's state to the database.
            enabledCheckBox.setOnCheckedChangeListener(null);
            enabledCheckBox.setChecked(tabFactory.cursor.getInt(colEnabled) != 0);
            enabledCheckBox.setOnCheckedChangeListener(new ChannelEnabledListener(this, enabledCheckBox, id));
            // hours, min and daysOfWeek are handed over already decoded, so the details listener
            // gets the same values this row displays.
            showDetailsButton.setOnClickListener(new ShowDetailsClickListener(this, id, typeColValue, labelId, filterId, powerCondition, onFinishedAction, hours, min, daysOfWeek));
            openIntentButton.setOnClickListener(new OpenIntentClickListener(this, id, labelId, filterId, typeColValue, powerCondition, onFinishedAction));
            // Called on every schedule-row bind, with emptyView passed along each time.
            LastEventTabFactory.bindScheduleService(tabFactory, emptyView);
        }
    }
}
