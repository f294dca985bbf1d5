/*
 * Keeps one alarm pending for the soonest enabled channel slot and acts when its broadcast
 * arrives. handleBroadcast first schedules the following alarm. It then opens
 * ScheduledActionActivity's countdown if the screen is on, or otherwise runs the action on a
 * WakeupThread under a partial wake lock. scheduleNextWakeup reads channels, replaces the previous
 * alarm and mirrors the new time in the alarms table.
 */
package app.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ScheduleService extends Service
{
  static final String logTag = ScheduleService.class.getName();

  public static void handleBroadcast(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Broadcasts with any other action are ignored.
    if (action.equals("com.example.intent.action.SCHEDULE_NEXT_WAKE_UP"))
    {
      ScheduleChannel actionData = new ScheduleChannel(intent);
      Log.i(logTag, "Received " + action + " broadcast for id=" + actionData.channelId);
      // Rescheduling comes before the action, and excluding this channel for today keeps the slot
      // that just fired, whose time may not yet have passed, from being picked again.
      scheduleNextWakeup(Long.valueOf(actionData.channelId), context);
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (SystemProperties.isScreenOn(powerManager, true))
      {
        Intent actionIntent = new Intent(context, ScheduledActionActivity.class);
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionData.writeToIntent(actionIntent);
        context.startActivity(actionIntent);
      }
      else
      {
        // The Handler binds to the Looper of the thread running handleBroadcast and is handed on
        // through WakeupThread.
        Handler handler = new Handler();
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        // The lock is passed on; runScheduledAction releases it itself only when the power
        // condition denies the run.
        wakeLock.acquire();
        WakeupThread wakeupThread = new WakeupThread(actionData, handler, context, wakeLock);
        wakeupThread.start();
      }
    }
  }

  public static void scheduleNextWakeup(Long idToExcludeForToday, Context context)
  {
    Log.i(logTag, "scheduleNextWakeup(): Invoked with idToExcludeForToday=" + idToExcludeForToday);
    Calendar now = new GregorianCalendar();
    // Seconds since midnight, the unit of the timeOfDay column; 10:00:00 gives 36000.
    int timeOfDay = now.get(Calendar.SECOND) + 60 * (now.get(Calendar.MINUTE) + 60 * now.get(Calendar.HOUR_OF_DAY));
    SQLiteOpenHelper dbHelper = new ScheduleDbHelper(context);
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query("channels", new String[] { "_id", "type", "filterByLabelId", "filterByFilterId", "daysOfWeek", "timeOfDay", "runOnPowerTypes", "onFinished" }, "enabled = 1", null, null,
        null, null);
    int colChannelId = cursor.getColumnIndexOrThrow("_id");
    int colType = cursor.getColumnIndexOrThrow("type");
    int colFilterByLabelId = cursor.getColumnIndexOrThrow("filterByLabelId");
    int colFilterByFilterId = cursor.getColumnIndexOrThrow("filterByFilterId");
    int colDaysOfWeek = cursor.getColumnIndexOrThrow("daysOfWeek");
    int colTimeOfDay = cursor.getColumnIndexOrThrow("timeOfDay");
    int colRunOnPowerTypes = cursor.getColumnIndexOrThrow("runOnPowerTypes");
    int colOnFinished = cursor.getColumnIndexOrThrow("onFinished");
    SortedMap<Long, ScheduleChannel> nextWakeups = new TreeMap<Long, ScheduleChannel>();
    while (cursor.moveToNext())
    {
      long channelId = cursor.getLong(colChannelId);
      boolean excludeToday = idToExcludeForToday != null && channelId == idToExcludeForToday.longValue();
      int thisTimeOfDay = cursor.getInt(colTimeOfDay);
      // A slot still ahead today is searched from today through six days ahead; otherwise days 1
      // to 7 are searched, which reaches the same weekday next week. With now at 10:00 and a 02:00
      // slot (7200 < 36000), the search starts tomorrow.
      boolean checkToday = !excludeToday && thisTimeOfDay >= timeOfDay;
      for (int daysAhead = checkToday ? 0 : 1; daysAhead <= (checkToday ? 6 : 7); daysAhead++)
      {
        int daysOfWeek = cursor.getInt(colDaysOfWeek);
        // Maps DAY_OF_WEEK (Sunday = 1) to bit 0 for Sunday through bit 6 for Saturday, as the
        // channel dialog stores them. On a Saturday with daysAhead 1 this gives 7 % 7 = 0.
        int dayOfWeek = (now.get(Calendar.DAY_OF_WEEK) + daysAhead - 1) % 7;
        // A channel with daysOfWeek 0 matches no day and gets no entry.
        boolean scheduled = (1 << dayOfWeek & daysOfWeek) != 0;
        if (scheduled)
        {
          // The slot's clock time on the day daysAhead days from today. The calendar finds it also
          // where a daylight saving change makes a day 23 or 25 hours long.
          Calendar wakeupDay = (Calendar) now.clone();
          wakeupDay.add(Calendar.DAY_OF_MONTH, daysAhead);
          wakeupDay.set(Calendar.HOUR_OF_DAY, thisTimeOfDay / 3600);
          wakeupDay.set(Calendar.MINUTE, thisTimeOfDay / 60 % 60);
          wakeupDay.set(Calendar.SECOND, thisTimeOfDay % 60);
          wakeupDay.set(Calendar.MILLISECOND, 0);
          long nextWakeup = wakeupDay.getTimeInMillis();
          Long filterByLabelId = cursor.isNull(colFilterByLabelId) ? null : Long.valueOf(cursor.getLong(colFilterByLabelId));
          Long filterByFilterId = cursor.isNull(colFilterByFilterId) ? null : Long.valueOf(cursor.getLong(colFilterByFilterId));
          // The TreeMap is ordered by wakeup time, so firstKey is the soonest; two channels due at
          // the same millisecond share a key, and the one read later replaces the other. valueOf
          // throws on a stored name that is not an enum constant.
          nextWakeups.put(Long.valueOf(nextWakeup),
              new ScheduleChannel(channelId, filterByLabelId, filterByFilterId, cursor.getString(colType), SyncConditions.PowerCondition.valueOf(cursor.getString(colRunOnPowerTypes)),
                  ScheduleDbHelper.OnFinishedAction.valueOf(cursor.getString(colOnFinished))));
          break;
        }
      }
    }
    cursor.close();
    db.close();
    // -1 marks that no enabled channel has any day set.
    long nextWakeup = nextWakeups.isEmpty() ? -1 : nextWakeups.firstKey().longValue();
    boolean wakeupScheduled = nextWakeup != -1;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent("com.example.intent.action.SCHEDULE_NEXT_WAKE_UP");
    // From API 26 the broadcast names AlarmReceiver explicitly, since implicit broadcasts there
    // don't reach most manifest-declared receivers.
    if (AppEntry.isApiAtLeast(26))
      intent.setClass(AppContext.appContext, AlarmReceiver.class);
    // The intent is built just as when the alarm is set, so cancel matches it; extras are ignored
    // in that match, so the previous alarm is cancelled whatever channel it carried.
    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    dbHelper = new ScheduleDbHelper(context);
    db = dbHelper.getWritableDatabase();
    // The table is emptied on every call and gets one row only when an alarm is set, so it holds
    // the pending wakeup time or nothing.
    db.delete("alarms", null, null);
    if (wakeupScheduled)
    {
      ScheduleChannel actionData = nextWakeups.get(Long.valueOf(nextWakeup));
      Log.i(logTag, "scheduleNextWakeup(): Wakeup scheduled in " + (nextWakeup - System.currentTimeMillis()) / 1000 + " seconds" + " for id=" + actionData.channelId);
      actionData.writeToIntent(intent);
      if (AppEntry.isApiAtLeast(26))
        intent.setClass(AppContext.appContext, AlarmReceiver.class);
      alarmManager.set(AlarmManager.RTC_WAKEUP, nextWakeup, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      ContentValues data = new ContentValues();
      data.put("timestamp", Long.valueOf(nextWakeup));
      db.insert("alarms", null, data);
    }
    else
    {
      Log.i(logTag, "scheduleNextWakeup(): No next wakeup scheduled.");
    }
    db.close();
  }

  @Override
  public final IBinder onBind(Intent intent)
  {
    return new AlarmScheduleRpc(this);
  }

  @Override
  public final void onCreate()
  {
    super.onCreate();
    Log.i(logTag, "onCreate()");
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    Log.i(logTag, "onDestroy()");
  }

  @Override
  public final void onStart(Intent intent, int startId)
  {
    Log.i(logTag, "onStart()");
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.i(logTag, "onStart()");
    // If the process is killed, the service is not restarted until a new start command arrives.
    return Service.START_NOT_STICKY;
  }
}
