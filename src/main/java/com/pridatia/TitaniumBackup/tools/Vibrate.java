/*
 * Gives a short haptic pulse by having the system vibrator service vibrate for SHORT_VIBRATION
 * milliseconds.
 */
package com.pridatia.TitaniumBackup.tools;

import android.content.Context;
import android.os.Vibrator;

public final class Vibrate {
	public static final int SHORT_VIBRATION = 50; /*millis*/
	
	public static void vibrateShort(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(SHORT_VIBRATION);
	}
}
