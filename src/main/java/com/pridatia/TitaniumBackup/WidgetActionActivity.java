/*
 * Runs one batch action picked by the launching intent's action string, with no main UI of its
 * own. onCreate makes sure the application is initialized, on a worker thread if needed.
 * onCreate_part2 then reads two optional extras: a label filter and an on-finished action. Behind
 * a progress dialog, a background thread lists and sorts app data and builds per-action scenario
 * lists. The chosen list goes to TestService, and if the task does not start only a notification
 * is shown. One Handler made in onCreate carries every UI-thread step back to the main thread.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.schedules.SchedulerDB;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.Processes;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SafeThread;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class WidgetActionActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built on the UI thread in onCreate, so its looper is the main one and everything posted
        // to it runs on the main thread.
        final Handler mHandler=new Handler();
        // Action and extras are read now and passed on as parameters, because the second part may
        // run later from a posted runnable.
        final String intentAction=getIntent().getAction();
        final Bundle intentExtras=getIntent().getExtras();
        
        final MainApplication mainApp=(MainApplication)this.getApplicationContext();
        // When initialization is already done the second part runs at once; otherwise it runs only
        // after myInit_ifNeeded returns on the worker thread.
        if (mainApp.isInitDone())
            onCreate_part2(intentAction,intentExtras,mHandler);
        else
            // Finish app initialization off the UI thread, then continue on it
            new Thread(){
                @Override
                public void run() {
                    mainApp.myInit_ifNeeded();
                    
                    mHandler.post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            onCreate_part2(intentAction,intentExtras,mHandler);
                        }
                    });
                }
            }.start();
    }
	
	/**
	 * Must run on the UI thread because it shows a ProgressDialog; both callers in onCreate ensure
	 * this, one directly and one through the handler.
	 */
	private void onCreate_part2(final String theAction,final Bundle intentExtras,final Handler mHandler) {
		final Long filterByLabel;
		// A missing label extra leaves filterByLabel null, which later means no label filtering;
		// the boxed Long carries that absent state.
		if ((intentExtras!=null)&&(intentExtras.containsKey("KEY_SCHEDULE_FILTER_BY_LABEL")))
			filterByLabel=intentExtras.getLong("KEY_SCHEDULE_FILTER_BY_LABEL");
		else
			filterByLabel=null;
	    
	    final SchedulerDB.OnFinished_Action onFinished;
	    // valueOf needs the exact constant name and throws IllegalArgumentException for anything
	    // else; with no extra the default is DO_NOTHING.
	    if ((intentExtras!=null)&&(intentExtras.containsKey("SCHEDULE_ON_FINISHED")))
	        onFinished=SchedulerDB.OnFinished_Action.valueOf(intentExtras.getString("SCHEDULE_ON_FINISHED"));
	    else
	        onFinished=SchedulerDB.OnFinished_Action.DO_NOTHING;
	    
		// The intent action must be the name of a BatchAction constant; an unknown name makes
		// valueOf throw, and a null action throws NullPointerException.
		final BatchActivity.BatchAction batchAction=BatchActivity.BatchAction.valueOf(theAction);
		
		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        final NotifChannel notifChannel=new NotifChannel_inApp(this);
		

        // Indeterminate spinner with no title, shown until the scenario lists are built.
        final ProgressDialog myProgressDialog=ProgressDialog.show(this,null,getString(R.string.searching_application_data),true);
        
        new SafeThread() {
            @Override
            public void safeRun() {
                final Vector<MyAppInfo> _listElems=MainActivity.listDataElements(WidgetActionActivity.this,getPackageManager());
                // The same default FilterParameters is used for sorting and for buildScenarios, so
                // both see the same settings.
                final MyFilterDialog.FilterParameters fp=new MyFilterDialog.FilterParameters();
                MyAppInfo.sortDataElements(_listElems,fp,WidgetActionActivity.this);
                
                final Vector<MyAppInfo> listElems;
                // Keeps only apps whose package is in the label, in the sorted order of the full
                // list.
                if (filterByLabel!=null) {
                    listElems=new Vector<MyAppInfo>();
                    final MyFilterDialog.id_label label=TBLabels.getLabel_forId(filterByLabel,WidgetActionActivity.this);
                    for (MyAppInfo appInfo: _listElems)
                        if(TBLabels.labelContainsPackage(label, appInfo.packageName, WidgetActionActivity.this))
                            listElems.add(appInfo);
                } else
                    listElems=_listElems;
                
                // Minimum backup age in days, handed to buildScenarios along with the filtered
                // list.
                final int daysUntilBackupRefresh=SettingsActivity.getPref_minBackupAgeForRefresh(PreferenceManager.getDefaultSharedPreferences(WidgetActionActivity.this));
                
                final Map<BatchActivity.BatchAction,ArrayList<MyAppInfo>> batchAction_to_list=BatchActivity.buildScenarios(listElems,daysUntilBackupRefresh,fp);
                // Dismissal is posted because this code runs on the SafeThread, and the dialog
                // must be touched on the UI thread.
                mHandler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        myProgressDialog.dismiss();
                    }
                });
                
                // runTask returns false when it does not start the task; that case is reported
                // below with an "already in progress" message.
                boolean started=new TestService(mHandler).runTask(new TaskRunnable() {
                    @SuppressWarnings("null")
                    @Override
                    public void run() {
                        mHandler.post(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                // Sends this task to the background so the batch runs without
                                // keeping this screen in front.
                                WidgetActionActivity.this.moveTaskToBack(true);
                            }
                        });
                        
                        // Picks, from the scenario map built above, the app list for the action
                        // named by the intent.
                        final ArrayList<MyAppInfo> listToUse=batchAction_to_list.get(batchAction);
                        assert(listToUse!=null);
                        
                        final Runnable doNothing=new Runnable() {
                            @Override
                            public void run() {
                            }
                        };
                        
                        final Runnable onActionFinished=new Runnable() {
                            @Override
                            public void run() {
                                // Only REBOOT does anything; every other on-finished value falls
                                // through to no action.
                                switch(onFinished) {
                                case REBOOT:
                                    Misc.rebootDevice(getApplicationContext(), false);
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        final Runnable onActionInterrupted;
                        // An interrupted batch gets the no-op runnable, so the reboot happens only
                        // when the action finishes.
                        onActionInterrupted=doNothing;
                        
                        // Kills running apps before acting on them, and uses the shared handler,
                        // in-app notification channel and default preferences.
                        BatchActivity.doBatchAction(
                                batchAction,
                                Processes.MyMode.IF_RUNNING_KILL_AND_PROCEED_ELSE_PROCEED,
                                listToUse,true,true,
                                (Runnable)onActionFinished,(Runnable)onActionInterrupted,
                                mHandler,notifChannel,
                                prefs,
                                WidgetActionActivity.this
                                );
                    }});
                // Only a message is shown; no dialog or activity change follows.
                if (!started)
                    notifChannel.notify_message(getString(R.string.an_operation_is_already_in_progress));
            }
        }.start();
	}
	
}
