package com.pridatia.TitaniumBackup.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.backup.ScheduleService;

/**
 * Hands every received broadcast over to {@link ScheduleService}.
 */
public final class WakeUpReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Does no work itself; the service decides what each broadcast means.
		ScheduleService.handleBroadcast(context, intent);
	}
}
