/*
 * Asks the user to confirm linking a set of apps to the Market, then writes those links in a
 * background task. The candidates arrive through the static allRecoverableLinks map, which must be
 * filled before this activity starts and is cleared once the user confirms or cancels.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.MarketDB;
import com.pridatia.TitaniumBackup.tools.Processes;

import java.util.ArrayList;
import java.util.Map;

public class MarketDoctorConfirmActivity extends Activity
{
    /**
     * Maps each app to the Market record to write for it; null means nothing to link and makes the
     * activity finish at once.
     */
    public static Map<MyAppInfo, Map<String, String>> allRecoverableLinks = null;

    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // No "allRecoverableLinks" == Nothing to link ...
        if (allRecoverableLinks == null)
        {
            finish();
            return;
        }

        // Created on the UI thread and handed to TestService to run the background task.
        final Handler mHandler = new Handler();

        Dialog batchConfirmDialog = new MyBatchConfirmDialog(
          new ArrayList<MyAppInfo>(allRecoverableLinks.keySet()),
          getString(R.string.market_doctor),
          getString(R.string.link_selected_apps_to_the_market),
          false, false, this, new MyBatchConfirmDialog.RunnableForApps()
        {
            // Called if the user clicks OK. Make a background task to run these
            //  operations.
            public void run (final ArrayList<MyAppInfo> appsList, boolean includeApp, boolean includeData, final Processes.MyMode mode)
            {
                final NotifChannel notifChannel = new NotifChannel_inApp(MarketDoctorConfirmActivity.this);
                // The map is held in a local before the static is cleared, so the task keeps its
                // records while a new request can fill the static again.
                final Map<MyAppInfo, Map<String, String>> allRecoverableLinks_priv = allRecoverableLinks;
                allRecoverableLinks = null;

                // A false result is reported as an operation already in progress; by then the
                // links are already cleared and nothing is written.
                boolean started = new TestService (mHandler).runTask(new TaskRunnable ()
                {
                    public void run ()
                    {
                        notifChannel.notify_startProgress(getString(R.string.please_wait),
                          appsList.size(), null, MarketDoctorConfirmActivity.this);
                        int i = 0;
                        for (MyAppInfo appInfo : appsList)
                        {
                            // Progress steps count from 0 up to the list size minus one, one per
                            // app, just before its record is written.
                            notifChannel.notify_updateProgress(getString(R.string.attaching), appInfo.appGuiLabel, i++);
                            Map<String, String> record = allRecoverableLinks_priv.get(appInfo);
                            // Only apps left selected in appsList are written, each with the
                            // record stored for it.
                            MarketDB.writeRecord_and_killMarket(appInfo.packageName, record);
                        }

                        notifChannel.notify_closeProgress();
                        notifChannel.notify_finish(getString(R.string.successfully_attached_X_apps_to_the_market,
                          appsList.size()), null);
                    }
                });
                if (!started)
                    notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
            }
        });

        // If the dialog was cancelled, discard the links.
        batchConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel (DialogInterface dialogInterface)
            {
                // Cancelling also clears the static map, so a later start of this activity
                // finishes at once instead of reusing old links.
                allRecoverableLinks = null;
            }
        });

        batchConfirmDialog.show();
    }
}
