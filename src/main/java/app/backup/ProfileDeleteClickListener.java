/*
 * Handles the delete button of one profile row. It finds which apps hold that profile and refuses
 * if any app currently uses it. Otherwise it deletes the profile, asking for confirmation first
 * when at least one app holds a copy.
 */
package app.backup;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

final class ProfileDeleteClickListener implements View.OnClickListener {
    
    final ProfileListAdapter adapter;
    final String profileName;
    
    ProfileDeleteClickListener(ProfileListAdapter profileListAdapter, String profileName1) {
        adapter = profileListAdapter;
        profileName = profileName1;
    }

    public final void onClick(View view) {
        int selectedIsCurrent = 0;
        ArrayList profileBackups = new ArrayList();
        // listProfileNames returns the package names of apps that have a .data_profiles folder;
        // each package is kept when its folders include this profile.
        ArrayList names = ProfileUtils.listProfileNames();
        Iterator i = names.iterator();
        while(i.hasNext()) {
            String packageName = (String)i.next();
            if(ProfileUtils.listProfilesIn(packageName).contains(profileName))
                profileBackups.add(packageName);
        }
        i = profileBackups.iterator();
        while(i.hasNext()) {
            String packageName = (String)i.next();
            String profile = ProfileUtils.readCurrentProfile(packageName);
            if(profileName.equals(profile)) selectedIsCurrent++;
        }
        // Example: "work" is saved in three apps and is current in one of them, so the count is 1
        // and the toast refuses the delete.
        if (selectedIsCurrent != 0) {
            ToastHelper.showToast(adapter.context.getString(R.string.data_profiles_del_bad, profileName, selectedIsCurrent), 1);
            return;
        }
        Runnable delTask = new ProfileDeleteTask(this, profileBackups);
        // When no app holds the profile there is nothing on disk to lose, so only the cache entry
        // is removed and no dialog is shown.
        if (profileBackups.isEmpty()) {
            delTask.run();
        } else {
            AlertDialog.Builder a = new AlertDialog.Builder(adapter.context);
            a.setTitle(adapter.context.getString(R.string.data_profiles_del_title, profileName));
            a.setMessage(adapter.context.getString(R.string.data_profiles_del_ok, profileBackups.size()));
            a.setPositiveButton(R.string.butOK, new RunOnConfirmListener(this, delTask));
            a.setNegativeButton(R.string.cancel, null);
            a.show();
        }
    }
}
