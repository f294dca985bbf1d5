/*
 * Lets a widget action pick one of the data profile names and activate it, then closes. onCreate
 * fills the list with the DataProfiles names and starts a DataProfileWidgetThread. A tap blocks on
 * dataLock until dataReady is true, and only then activates the tapped profile.
 */
package com.pridatia.TitaniumBackup;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.profile.DataProfiles;
import com.pridatia.TitaniumBackup.util.ItemAdapter;

import java.util.ArrayList;

/**
 * Widget action that lets the user pick a data profile to activate.
 */
public class DataProfileWidgetActionActivity extends ListActivity {
    
    /**
     * The object against which we synchronize
     */
    final Object dataLock = new Object();
    
    /**
     * Whether the activity is ready to handle a profile selection
     */
    boolean dataReady;

    /**
     * Sets the flag without holding or notifying dataLock, so a tap already waiting in
     * onListItemClick resumes only once dataLock is notified.
     */
    static boolean markReady(DataProfileWidgetActionActivity activity) {
        activity.dataReady = true;
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.listview_with_header);
        // Cleared before the thread starts, so that taps wait until markReady has run.
        this.dataReady = false;
        
        final TextView listHeader = (TextView) this.findViewById(R.id.list_header_text);

        final ArrayList<String> profiles = new ArrayList<String>(DataProfiles.getNames(this));
        
        // With no profiles, the header names the app in which profiles can be created, and the
        // list stays empty.
        if (profiles.isEmpty()) {
            listHeader.setText(getString(R.string.no_data_profile_exists_please_open_X_to_create_or_detect_data_profiles, getString(MainApplication.getAppNameResId())));
        } else {
            listHeader.setText(R.string.select_data_profile_to_activate);
        }
        this.setListAdapter(new DataProfileListAdapter(this, this, profiles));
        
        final MainApplication application = (MainApplication) getApplicationContext();
        final Thread thread = new DataProfileWidgetThread(this, application);
        thread.start();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        synchronized(dataLock) {
            // The flag is rechecked after every wake-up; an interrupt is only logged and the wait
            // goes on.
            while (!this.dataReady) {
                try {
                    dataLock.wait();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        final ItemAdapter adapter = (ItemAdapter) this.getListAdapter();
        final String profileToActivate = (String) adapter.getItem(position);
        DataProfiles.activate(profileToActivate, this);
        this.finish();
    }
}
