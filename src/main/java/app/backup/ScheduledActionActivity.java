/*
 * Shows a countdown before a scheduled channel action runs and holds the static code that runs an
 * action. runScheduledAction serves both this screen's CountdownThread and WakeupThread: it checks
 * the power condition, then either starts the task in-process or sends a PendingIntent, and
 * records the run in events.
 */
package app.backup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class ScheduledActionActivity extends Activity
{

  static final String logTag = ScheduledActionActivity.class.getName();

  final Object waitLock = new Object();
  boolean cancelled, proceedNow;
  int remainingSeconds;

  public static Intent createActionIntent(Context context, ScheduleChannel actionData)
  {
    // The channel's type string becomes the intent action for ActionLauncherActivity; the filter
    // extras are added only when set, the finish action always.
    Intent intent = new Intent(actionData.channelType, null, context, ActionLauncherActivity.class);
    if (actionData.filterByLabel != null) intent.putExtra("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL", actionData.filterByLabel);
    if (actionData.filterByFilter != null) intent.putExtra("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_FILTER", actionData.filterByFilter);
    intent.putExtra("com.example.intent.extra.SCHEDULE_ON_FINISHED", actionData.onFinished.name());
    return intent;
  }

  public static void runScheduledAction(ScheduleChannel actionData, boolean canClearWakelock, Handler handler, Context context, PowerManager.WakeLock wakeLock)
  {
    Intent intent = createActionIntent(context, actionData);
    PendingIntent sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    try
    {
      Runnable onFinished = new ActionFinishedRecorder(context, actionData);
      PendingIntent.OnFinished callback = new FinishedCallbackAdapter(onFinished);
      AppContext appContext = (AppContext) context.getApplicationContext();
      // AC_OR_USB_OR_BATTERY always passes without reading the charger type; any other condition
      // must be allowed for the current charger.
      if (actionData.runOnPowerTypes == SyncConditions.PowerCondition.AC_OR_USB_OR_BATTERY ? false
          : !SyncConditions.isSyncAllowed(SyncConditions.getChargerType(AppContext.appContext), actionData.runOnPowerTypes))
      {
        // A denied run shows a notification and returns without writing an events row.
        Class<FinishingActivity> returnToActivity = FinishingActivity.class;
        String title = appContext.getString(R.string.txtSyncDeniedNotifyTitle);
        String message = appContext.getString(R.string.txtSyncDeniedNotifyMsg);
        NotificationHelper.showNotification(appContext, returnToActivity, title, title, message, NotificationHelper.Priority.PRIORITY_DEFAULT, false, BackgroundTaskService.ServiceMode.MODE_IDLE,
            NotificationHelper.NotificationStyle.STYLE_SILENT);
        // wakeLock is touched only when canClearWakelock is true, so CountdownThread can pass
        // false with null.
        if (canClearWakelock) wakeLock.release();
        return;
      }
      // On the wakeup path the task starts in this process with the wake lock handed on, after
      // loading the environment if needed, and the run is recorded once startScheduledTask
      // returns; otherwise the PendingIntent is sent and the events row is written when the send
      // finishes.
      if (canClearWakelock)
      {
        if (!appContext.initDone) appContext.loadEnvironment(false, null, null);
        SyncConditions.startScheduledTask(intent.getAction(), intent.getExtras(), false, null, handler, context, wakeLock);
        onFinished.run();
      }
      else
        sender.send(0, callback, null);
    }
    catch (PendingIntent.CanceledException e)
    {
      // A cancelled PendingIntent is only logged, and no events row is written.
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.custom_scheduled_action_activity);
    ScheduleChannel actionData = new ScheduleChannel(getIntent());
    // A channel type that is not an ActivityNavigator.Action constant makes valueOf throw before
    // the countdown starts.
    ActivityNavigator.Action action = ActivityNavigator.Action.valueOf(actionData.channelType);
    View countdownView = findViewById(R.id.frmProgressBox);
    TextView titleLabel = (TextView) findViewById(R.id.lblTitle);
    titleLabel.setTextColor(Color.WHITE);
    titleLabel.setText(ActivityNavigator.getActionTitle(action, this));
    cancelled = false;
    proceedNow = false;
    ((android.widget.Button) findViewById(R.id.btnCancel)).setOnClickListener(new CancelButtonClickListener(this));
    ((android.widget.Button) findViewById(R.id.btnWait)).setOnClickListener(new WaitButtonClickListener(this));
    Handler handler = new Handler();
    new CountdownThread(this, handler, countdownView, actionData).start();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // A single Back press is consumed, so the countdown can't be left that way.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) return true;
    return super.onKeyDown(keyCode, event);
  }
}
