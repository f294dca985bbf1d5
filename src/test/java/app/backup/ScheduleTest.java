package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** A schedule added on the schedules tab arms the alarm; the alarm runs its batch backup; boot re-arms it; and the wake-up rule. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class ScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void addedScheduleArmsTheAlarmWhichRunsItsBackup() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(2);
        StartExample.settle(activity);

        // Add schedule: back up all user apps, Saturday (preset) and Monday at 23:45; then enable it.
        activity.findViewById(R.id.schedules_create_button).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.action_spinner)).setSelection(2);
        ((CheckBox) edit.findViewById(R.id.checkBoxMonday)).setChecked(true);
        ((TimePicker) edit.findViewById(R.id.timePicker)).setHour(23);
        ((TimePicker) edit.findViewById(R.id.timePicker)).setMinute(45);
        edit.findViewById(R.id.saveButton).performClick();
        StartExample.settle(activity);
        ListView rows = activity.findViewById(R.id.schedules_list);
        assertEquals("- Back up all user apps | At 11:45 PM | Monday, Saturday | Never run | Details | Run", StartExample.lines(rows).get(2));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        rows.getChildAt(2).findViewById(R.id.sync_enabled).performClick();
        StartExample.settle(activity);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long at = midnight() + (23 * 3600 + 45 * 60) * 1000L;
        for (LocalDate d = LocalDate.now(); at < System.currentTimeMillis() || d.getDayOfWeek() != DayOfWeek.MONDAY && d.getDayOfWeek() != DayOfWeek.SATURDAY; d = d.plusDays(1)) at += 86400000L;
        assertEquals(at, alarm.triggerAtTime);

        // The alarm goes off with the screen off: the backup runs at once, and the next alarm is armed.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        alarm.operation.send();
        StartExample.runBackgroundTask(app);
        List<String> names = new ArrayList<String>();
        for (String n : new File(Environment.getExternalStorageDirectory(), "AppBackups").list()) names.add(n.replaceAll("\\d{8}-\\d{6}|[0-9a-f]{32}", "*"));
        assertEquals(new TreeSet<String>(Arrays.asList("org.example.notes-*.tar.gz", "org.example.notes-*.properties", "org.example.notes-*.apk.gz",
            "org.example.weather-*.tar.gz", "org.example.weather-*.properties", "org.example.weather-*.apk.gz")), new TreeSet<String>(names));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // After a reboot the alarm is armed again.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alarm.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void wakeUpIsTheFirstDueWeekdayAndSkipsTodayForTheChannelThatFired() {
        LocalDate today = LocalDate.now();
        SQLiteDatabase db = new ScheduleDbHelper(app).getWritableDatabase();
        // Day bits: Sunday is bit 0, Saturday bit 6.
        channel(db, 1 << today.plusDays(1).getDayOfWeek().getValue() % 7, 3600);
        long todayLate = channel(db, 1 << today.getDayOfWeek().getValue() % 7, 86399);
        db.close();
        long midnight = midnight();
        ScheduleService.scheduleNextWakeup(null, app);
        assertEquals(midnight + 86399000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        ScheduleService.scheduleNextWakeup(todayLate, app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(midnight + 86400000L + 3600000L, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    private static long channel(SQLiteDatabase db, int days, int timeOfDay) {
        ContentValues v = new ContentValues();
        v.put("type", ActivityNavigator.Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING.name());
        v.put("daysOfWeek", days);
        v.put("timeOfDay", timeOfDay);
        v.put("enabled", true);
        return db.insert("channels", null, v);
    }

    /** Today's start, as the schedule counts days: now less the time of day. */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis() - c.get(Calendar.MILLISECOND) - 1000L * (c.get(Calendar.SECOND) + 60 * (c.get(Calendar.MINUTE) + 60 * c.get(Calendar.HOUR_OF_DAY)));
    }
}
