/*
 * Keeps one AlarmManager wake-up pending for the earliest upcoming run among the enabled rows of
 * the "channels" table. scheduleNextWakeup turns each row's weekday bitmask and time-of-day
 * seconds into its next run time and keeps the earliest. It replaces any earlier alarm, or stops
 * the service when nothing is scheduled. When the alarm's broadcast arrives, the receiver
 * reschedules while excluding that channel for today, then launches SchedulerActivity with the
 * event. Bound clients can force a reload or read the next run time. nextScheduleInfo is the
 * shared state, guarded by the service's monitor.
 */
package com.pridatia.TitaniumBackup.schedules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pridatia.TitaniumBackup.EventInfo;
import com.pridatia.TitaniumBackup.SchedulerRemoteInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SchedulerService extends Service{

	/**
	 * Action of the alarm broadcast; the receiver registers for exactly this action.
	 */
	private static final String ACTION_SCHEDULE_NEXT_WAKE_UP = "SCHEDULE_NEXT_WAKE_UP";
	
	public static final String KEY_SCHEDULE_CHANNEL_TYPE = "SCHEDULE_CHANNEL_TYPE";
	public static final String KEY_SCHEDULE_CHANNEL_ID = "SCHEDULE_CHANNEL_ID";
	public static final String KEY_SCHEDULE_ON_FINISHED = "SCHEDULE_ON_FINISHED";
	public static final String KEY_SCHEDULE_FILTER_BY_LABEL = "KEY_SCHEDULE_FILTER_BY_LABEL";
	
	/**
	 * Returned by getNextScheduleTime when no alarm is pending; matches the -1 used internally for
	 * "nothing scheduled".
	 */
	public static final int NO_UPCOMING_EVENT = -1; 
	
	private BroadcastReceiver receiver;
	private AlarmManager alarmManager;
	
	/**
	 * The alarm currently pending, or null when there is none; read and replaced only while
	 * holding the service's monitor.
	 */
	private NextScheduleInfo nextScheduleInfo = null;
	
	/**
	 * Keeps the PendingIntent so the alarm can be cancelled later, together with its time and the
	 * event it will start.
	 */
	private static final class NextScheduleInfo{
		public final PendingIntent myPendingIntent;
		public final long timeOfNextExec;
		public final EventInfo eventInfo;
		
		public NextScheduleInfo(PendingIntent myPendingIntent , long timeOfNextExec, EventInfo eventInfo){
			this.myPendingIntent = myPendingIntent;
			this.timeOfNextExec = timeOfNextExec;
			this.eventInfo = eventInfo;
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(SchedulerService.class.getName(), "onCreate()");
		
		alarmManager = (AlarmManager)(this.getSystemService(Context.ALARM_SERVICE));
		 
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Locks the service so a firing alarm cannot interleave with a reload made over
				// RPC.
				if( intent.getAction().equals(ACTION_SCHEDULE_NEXT_WAKE_UP) ) synchronized( SchedulerService.this ){
					final NextScheduleInfo scheduled = nextScheduleInfo;
					// Does nothing when no alarm is pending or when the broadcast arrives before
					// the stored time.
					if( scheduled == null || System.currentTimeMillis() < scheduled.timeOfNextExec ) return;
					EventInfo theAction = scheduled.eventInfo;
					Log.i(SchedulerService.class.getName(), "Received "+intent.getAction()+" broadcast for id="+theAction._id);
					// Reschedules before launching, passing this id so the channel just fired is
					// not picked again today, even when its timeOfDay equals the current second.
					scheduleNextWakeup(theAction._id);
					Intent myIntent = new Intent(context, SchedulerActivity.class);
					// NEW_TASK is needed because the activity is started from a receiver context,
					// not from an activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					theAction.storeIntoIntent(myIntent);
					context.startActivity(myIntent);
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(ACTION_SCHEDULE_NEXT_WAKE_UP));
		
		final SQLiteDatabase DB = new SchedulerDB(this).getWritableDatabase();
		DB.close();
		scheduleNextWakeup(null);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(SchedulerService.class.getName(), "onStart()");
	}

	private int absModulo7(int number) {
		// Java's % keeps the sign of the dividend, so -1 % 7 is -1; adding 7 gives 6.
		int remainder = number % 7;
		if( remainder < 0 ) return remainder + 7;
		else return remainder;
	}
	
	/**
	 * Tests if active in nbrDays days without taking into account scheduling time
	 */
	private boolean isActiveInNDays(int daysOfWeek, final Calendar now, final int nbrDays) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 2 makes Monday bit 0
		// and Sunday bit 6. For example, Sunday with nbrDays=0 gives absModulo7(-1)=6, and
		// Wednesday (4) plus 2 days gives bit 4, Friday.
		final int thisDay = now.get(Calendar.DAY_OF_WEEK);
		final int targetDay_fromMonday = absModulo7(thisDay + nbrDays - 2);
		return ( (1<<targetDay_fromMonday) & daysOfWeek ) != 0;
	}
	
	/**
	 * Returns the time in milliseconds from the epoch representing the midnight of the day of "now"
	 */
	private static long getTime_atMidnightToday(Calendar now){
		// Works on a clone so the caller's calendar is not changed; midnight is in that calendar's
		// time zone.
		final Calendar midnight = (Calendar) now.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return midnight.getTimeInMillis();
	}
	
	/**
	 * Gets the number of seconds elapsed since midnight of today
	 * @return Result must be in [0,86400)
	 */
	private static int getSecondsInDay(Calendar now){
		// For example, 13:05:30 gives 30 + 60*(5 + 60*13) = 47130.
		return
				now.get(Calendar.SECOND)
				+
				60*(   now.get(Calendar.MINUTE) + 60*now.get(Calendar.HOUR_OF_DAY)   );
	}
	
	/**
	 * 
	 * @param idToExcludeForToday id of the schedule to be excluded for scheduling for today
	 * (this parameter is used so as not to re-schedule an already activated schedule if it is
	 * executed before an upcoming one)
	 */
	private synchronized void scheduleNextWakeup(Integer idToExcludeForToday) {
		Log.i(SchedulerService.class.getName(), "scheduleNextWakeup(): Invoked with idToExcludeForToday="+idToExcludeForToday);
		final Calendar now = new GregorianCalendar();
		final int secondsInDay = getSecondsInDay(now);
		final SQLiteDatabase DB = new SchedulerDB(this).getReadableDatabase();
		final Cursor cursor = DB.query(
				"channels", 
				new String[]{"_id","type","filterByLabelId","daysOfWeek","timeOfDay","onFinished"}, 
				"enabled = 1", null, null, null, null);
		final int col_id = cursor.getColumnIndexOrThrow("_id");
		final int col_type = cursor.getColumnIndexOrThrow("type");
		final int col_filterByLabelId = cursor.getColumnIndexOrThrow("filterByLabelId");
		final int col_daysOfWeek = cursor.getColumnIndexOrThrow("daysOfWeek");
		final int col_timeOfDay = cursor.getColumnIndexOrThrow("timeOfDay");
		final int col_onFinished = cursor.getColumnIndexOrThrow("onFinished");
		// Sorted by run time, so firstKey is the earliest; two channels with the same run time
		// keep only the one put last.
		final SortedMap<Long,EventInfo> execTime_to_actionType = new TreeMap<Long,EventInfo>();
		while(cursor.moveToNext()){
			final int id = cursor.getInt(col_id);
			final boolean isExcludedForToday;
			if( idToExcludeForToday == null ) isExcludedForToday = false;
			else isExcludedForToday = ( id == idToExcludeForToday );
			final int timeOfDay = cursor.getInt(col_timeOfDay);
			// A run time equal to the current second still counts as today.
			final boolean canRunToday = ! isExcludedForToday && ( timeOfDay >= secondsInDay );
			// Searches days 0–6 when today is possible, else days 1–7, so the same weekday next
			// week is reached. For example, a Monday-only 08:00 channel checked on Monday at 09:00
			// matches at nbrDays=7. A mask with no bits set adds no entry.
			for( int nbrDays=(canRunToday?0:1); nbrDays<=(canRunToday?6:7); nbrDays++ ){ // Look for the next active day within a week, starting today if it can still run today
				if( isActiveInNDays(cursor.getInt(col_daysOfWeek), now, nbrDays) ){
					final Calendar execDay = (Calendar) now.clone();
					// Adding to DAY_OF_MONTH carries over into the next month and year.
					execDay.add(Calendar.DAY_OF_MONTH, nbrDays);
					final long time_midnightToday = getTime_atMidnightToday(execDay);
					// The int product is at most 86399*1000, about 8.6e7, which fits in an int.
					// For example, nbrDays=2 and timeOfDay=3600 give midnight of that day +
					// 3,600,000 ms.
					final long execTime = time_midnightToday + cursor.getInt(col_timeOfDay) * 1000; // x1000 because these are milliseconds!
					final Long filterByLabelId = cursor.isNull(col_filterByLabelId) ? null : cursor.getLong(col_filterByLabelId);
					// valueOf throws unless the stored onFinished text names an OnFinished_Action
					// constant.
					execTime_to_actionType.put(execTime, new EventInfo(id, filterByLabelId, cursor.getString(col_type), SchedulerDB.OnFinished_Action.valueOf(cursor.getString(col_onFinished))));
					// Keeps only the first active day found, which is this channel's earliest run.
					break;
				}
			}
		}
		cursor.close();
		DB.close();
		
		final long timeOfNextExec;
		if( execTime_to_actionType.isEmpty() ) timeOfNextExec = -1;
		else timeOfNextExec = execTime_to_actionType.firstKey();
		
		// Cancels the earlier alarm first, so only the one set below remains pending.
		if( nextScheduleInfo != null ){
			/**
			 * Cancel AlarmManager
			 */
			alarmManager.cancel(nextScheduleInfo.myPendingIntent);
			nextScheduleInfo = null;
		}
		if( timeOfNextExec != -1 ){
			final EventInfo theAction = execTime_to_actionType.get(timeOfNextExec);
			Log.i(SchedulerService.class.getName(), "scheduleNextWakeup(): Wakeup scheduled in "+((timeOfNextExec - System.currentTimeMillis())/1000)+" seconds for id="+theAction._id);
			final Intent myIntent = new Intent(ACTION_SCHEDULE_NEXT_WAKE_UP);
			theAction.storeIntoIntent(myIntent);
			assert(nextScheduleInfo == null);
			// Uses the same action and request code 0 each time, so FLAG_UPDATE_CURRENT reuses the
			// PendingIntent and swaps in the new event's extras.
			nextScheduleInfo = new NextScheduleInfo(PendingIntent.getBroadcast(this, 0, myIntent , PendingIntent.FLAG_UPDATE_CURRENT), timeOfNextExec, theAction);
			// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextScheduleInfo.timeOfNextExec, nextScheduleInfo.myPendingIntent);
			// Marks the service as started so it keeps running after clients unbind; the else
			// branch stops it when nothing is pending.
			startService(new Intent(SchedulerService.this, SchedulerService.class));
			
		}else{
			Log.i(SchedulerService.class.getName(), "scheduleNextWakeup(): No next wakeup scheduled.");
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(SchedulerService.class.getName(), "onDestroy()");
		// Undoes the registration made in onCreate.
		unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new stub on each bind; both methods lock the service's monitor.
		return new SchedulerRemoteInterface.Stub() {
			@Override
			public long reloadSchedules() throws RemoteException {

				Log.i(SchedulerService.class.getName(), "[RPC call] - reloadSchedules()");
				
				// Reloads and reads under one lock so the returned time is the alarm just set; the
				// lock is reentrant, so the synchronized scheduleNextWakeup can still take it.
				synchronized( SchedulerService.this ){
				scheduleNextWakeup(null);
				
				return getNextScheduleTime();
				}
			}
			
			@Override
			public long getNextScheduleTime() throws RemoteException {
				Log.i(SchedulerService.class.getName(), "[RPC call] - getNextScheduleTime()");
				synchronized( SchedulerService.this ){
					return nextScheduleInfo != null ? nextScheduleInfo.timeOfNextExec : NO_UPCOMING_EVENT;
				}
			}
		};
	}
}
