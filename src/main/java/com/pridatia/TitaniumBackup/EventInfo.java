/*
 * Holds a schedule channel's id, optional label filter and type, and carries them through Intent
 * extras: storeIntoIntent writes the same three keys that the Intent constructor reads back.
 */
package com.pridatia.TitaniumBackup;

import android.content.Intent;

import com.pridatia.TitaniumBackup.tools.Misc;

public final class EventInfo {
	public final int _id;
	public final Long filterByLabel;
	public final String type;
	public EventInfo(int _id, Long filterByLabel, String type) {
		this._id = _id;
		this.filterByLabel = filterByLabel;
		this.type = type;
	}
	public EventInfo(Intent intent) {
		// A missing id extra reads as 0 and a missing type extra as null.
		this(
				intent.getIntExtra("SCHEDULE_CHANNEL_ID", 0),
				Misc.getLongExtra(intent, "KEY_SCHEDULE_FILTER_BY_LABEL"),
				intent.getStringExtra("SCHEDULE_CHANNEL_TYPE")
				);
	}
	public void storeIntoIntent(Intent myIntent) {
		myIntent.putExtra("SCHEDULE_CHANNEL_ID", _id);
		Misc.putLongExtra(myIntent, "KEY_SCHEDULE_FILTER_BY_LABEL", filterByLabel);
		myIntent.putExtra("SCHEDULE_CHANNEL_TYPE", type);
	}
}
