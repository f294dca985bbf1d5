/*
 * Contract for reporting a long task: start a progress display with a maximum and an optional
 * cancel listener, update it, close it, then show a finish or plain message.
 */
package com.pridatia.TitaniumBackup.notification;

import android.content.Context;
import android.content.DialogInterface;

public interface NotifChannel {
	void notify_startProgress(String message, int max, DialogInterface.OnCancelListener l,
			Context context);

	void notify_updateProgress(String action, String message, int increment);

	void notify_closeProgress();

	void notify_finish(String notification_title, Class intentReceiver);

	void notify_message(String message);

}
