/*
 * Shows the saved profile names in a list, sets an info line that depends on whether any names
 * exist, and starts a CompletionThread with this activity and the application context. A click
 * blocks on lock until listReady is true, then passes the clicked name to
 * ProfileManager.selectProfile and closes the activity. listReady is shared between the UI thread
 * and other threads through lock.
 */
package app.backup;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BackupPickerActivity extends ListActivity
{
    final Object lock = new Object();
    /**
     * Read under lock in onListItemClick; set only through setListReady.
     */
    boolean listReady;

    // Marks the list as ready; the flag argument is ignored.
    static boolean setListReady(BackupPickerActivity activity, boolean ready)
    {
        activity.listReady = true;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(2130903095);
        // Cleared before the completion thread starts, so any click from then on waits on lock
        // until the flag is set again.
        listReady = false;
        TextView textViewInfo = (TextView)findViewById(2131296483);
        // The profile names are copied into a new ArrayList that the adapter below keeps; an empty
        // list selects the explanatory text instead of the plain one.
        ArrayList profiles = new ArrayList(ProfileManager.getProfileNames(this));
        if(profiles.isEmpty())
        {
            // The app name is formatted into the info string shown when there are no profiles.
            String profileManagerAppName = getString(AppContext.getAppIconRes());
            String infoText = getString(2131165956, profileManagerAppName);
            textViewInfo.setText(infoText);
        } else
        {
            textViewInfo.setText(2131165957);

        }
        StringListAdapter profilesAdapter = new StringListAdapter(this, this, 2130903102, profiles);
        setListAdapter(profilesAdapter);
        AppContext backupApplication = (AppContext)getApplicationContext();
        final Thread completionThread = new CompletionThread(this, backupApplication);      
        completionThread.start();

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Block until the list has been marked ready.
        synchronized(lock)
        {
            // The wait sits in a loop, so a wakeup while listReady is still false waits again; an
            // interrupt is only logged and the wait resumes.
            while(!listReady) 
                {
                    try
                    {
                        lock.wait();
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        interruptedexception.printStackTrace();
                    }
                }
        }
     
        // position indexes the same list built in onCreate, so the item is the name shown in the
        // clicked row.
        InflatingArrayAdapter profileListAdapter = (InflatingArrayAdapter)getListAdapter();
        String profileName = (String)profileListAdapter.getItem(position);
        ProfileManager.selectProfile(profileName, this);
        finish();
    }
}
