/*
 * A Runnable base whose handler and notification channel fields are assigned before the thread
 * starts it.
 */
package com.pridatia.TitaniumBackup.service;

import android.os.Handler;

import com.pridatia.TitaniumBackup.notification.NotifChannel;

public abstract class TaskRunnable implements Runnable
{
	public Handler mHandler;
	public NotifChannel notifChannel;
	
	@Override
	public abstract void run();
}
