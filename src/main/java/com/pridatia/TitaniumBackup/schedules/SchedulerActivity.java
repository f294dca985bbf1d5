/*
 * Shows a confirmation screen for a scheduled batch action and counts down from 10 seconds on a
 * background thread. That thread posts each remaining second to the UI through a Handler. The
 * abort button or the back key sets the shared cancelled flag, which stops the loop and skips the
 * action. Otherwise it builds an intent with getIntentToRunSchedule and sends it as a
 * PendingIntent. When the send finishes, a row with the channel id and the current time in seconds
 * is recorded in the "events" table.
 */
package com.pridatia.TitaniumBackup.schedules;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.BatchActivity;
import com.pridatia.TitaniumBackup.EventInfo;
import com.pridatia.TitaniumBackup.MainApplication;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.WidgetActionActivity;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;

import java.util.GregorianCalendar;

public class SchedulerActivity extends Activity{
	/**
	 * Remaining countdown value; the countdown thread writes it and the runnables it posts read it
	 * on the UI thread.
	 */
	private int seconds;
	/**
	 * Set on the UI thread by the abort button or the back key; the countdown thread checks it at
	 * each loop pass and again after the loop.
	 */
	private boolean cancelled;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler_confirm_action);
		
		final EventInfo scheduledEventInfo = new EventInfo(getIntent());
		
		// valueOf throws IllegalArgumentException unless the intent's type names a BatchAction
		// constant.
		final BatchActivity.BatchAction theBatchAction = BatchActivity.BatchAction.valueOf(scheduledEventInfo.type);
		
		TextView actionDescription = (TextView)findViewById(R.id.scheduled_action_description);
		actionDescription.setTextColor(0xFFFFFFFF);
		actionDescription.setText(BatchActivity.getBatchActionDescriptionRes(theBatchAction));
		
		cancelled = false;
		
		Button button_abort = (Button)findViewById(R.id.scheduler_abort_button);
		button_abort.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				cancelled = true;
				finish();
			}
		});
		
		// Created on the main thread, so the runnables posted to it run on the UI thread, where
		// views may be touched.
		final Handler mHandler = new Handler();
		
		new Thread(){
			@Override
			public void run() {
				// Posts 10, 9, …, 0, which is eleven updates with ten one-second sleeps between
				// them, about ten seconds in all.
				for( seconds=10 ; !cancelled ; seconds-- ){
					mHandler.post(new SafeRunnable(){
						@Override
						public void safeRun() {
							final TextView scheduler_countdown_text = (TextView)findViewById(R.id.scheduler_countdown_text);
							scheduler_countdown_text.setText(Integer.toString(seconds));
						}
					});
					// Breaks right after posting 0 without sleeping; the cancelled check below
					// still decides whether to run.
					if( seconds == 0 ) break;
					
					try {
						sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}

				if( cancelled ) Log.i(SchedulerActivity.class.getName(), "Cancelled by user => Scheduled action will not be run.");
				else{
					Log.i(SchedulerActivity.class.getName(), "Not cancelled by user => Proceeding with scheduled action ...");
					// Executing
					final Context context = SchedulerActivity.this;
					Intent widgetAction = getIntentToRunSchedule(context, scheduledEventInfo);
					final PendingIntent widgetAction_X = PendingIntent.getActivity(context, 0, widgetAction, 0);
					
					try {
						final PendingIntent.OnFinished onFinished = new PendingIntent.OnFinished(){
							@Override
		                    public void onSendFinished(PendingIntent pendingintent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
								Log.i(SchedulerActivity.class.getName(), "onSendFinished()");
								// Register execution of the schedule
								final SQLiteDatabase DB = new SchedulerDB(SchedulerActivity.this).getWritableDatabase();
								final ContentValues timestamp_cv = new ContentValues();
								timestamp_cv.put("id_channel", scheduledEventInfo._id);
								// Integer division truncates to whole seconds: 1,234,567 ms gives
								// 1234.
								timestamp_cv.put("timestamp", new GregorianCalendar().getTimeInMillis()/1000); // Get time (sec)
								DB.insert("events", null, timestamp_cv);
								DB.close();
							}
						};
						MainApplication mainApp = (MainApplication) getApplicationContext();
						mainApp.myInit_ifNeeded();
						widgetAction_X.send(0, onFinished, null);
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
					
					finish();
				}
			}
		}.start();
	}
	


	/**
	 * Uses the event type as the intent action and always adds the onFinished name, so onFinished
	 * must be non-null. The label filter extra is added only when one is set.
	 */
	public static Intent getIntentToRunSchedule(final Context context, final EventInfo scheduledEventInfo) {
		final String value = scheduledEventInfo.type;
		Intent widgetAction = new Intent(value, null, context, WidgetActionActivity.class);
		/**
		 * Set a filter by label if needed
		 */
		if( scheduledEventInfo.filterByLabel != null )
			widgetAction.putExtra(SchedulerService.KEY_SCHEDULE_FILTER_BY_LABEL, scheduledEventInfo.filterByLabel);
		widgetAction.putExtra(SchedulerService.KEY_SCHEDULE_ON_FINISHED, scheduledEventInfo.onFinished.name());
		return widgetAction;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the first key-down of a press cancels; auto-repeated events fall through to
				// the default handling.
				if (event.getRepeatCount() == 0) {
					cancelled = true;
					finish();
					res = true;
					break;
				}
			default:
				res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
}
