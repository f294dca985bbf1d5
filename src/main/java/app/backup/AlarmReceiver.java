/*
 * Receives broadcasts and passes each one, with its context and intent, straight to
 * ScheduleService.handleBroadcast.
 */
package app.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context serviceinfo, Intent intent2)
    {
        ScheduleService.handleBroadcast(serviceinfo, intent2);
    }
}
