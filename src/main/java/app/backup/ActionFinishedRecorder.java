/*
 * Records that a scheduled channel's action has run by inserting one events row holding the
 * channel id and the current time. ScheduledActionActivity.runScheduledAction runs it either
 * directly or through FinishedCallbackAdapter once the action's PendingIntent has been sent.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.GregorianCalendar;

final class ActionFinishedRecorder implements Runnable
{
  private Context context;
  private ScheduleChannel actionData;

  ActionFinishedRecorder(Context context, ScheduleChannel actionData)
  {
    super();
    this.context = context;
    this.actionData = actionData;
  }

  @Override
  public final void run()
  {
    Log.i(ScheduledActionActivity.logTag, "onSendFinished()");
    SQLiteOpenHelper dbHelper = new ScheduleDbHelper(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ContentValues data = new ContentValues();
    data.put("id_channel", actionData.channelId);
    // Stored in whole seconds since the epoch, unlike the millisecond times kept in the alarms
    // table.
    data.put("timestamp", new GregorianCalendar().getTimeInMillis() / 1000);
    db.insert("events", null, data);
    db.close();
  }
}
