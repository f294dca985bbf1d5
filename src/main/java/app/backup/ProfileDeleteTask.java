/*
 * Carries out a confirmed profile delete: it removes that profile's folder from each listed app,
 * drops the cache key, rebuilds the profile list and reports the result.
 */
package app.backup;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

final class ProfileDeleteTask implements Runnable {
    
    private ProfileDeleteClickListener owner;
    private ArrayList profileBackups;
    
    ProfileDeleteTask(ProfileDeleteClickListener profileDeleteClickListener, ArrayList profileBackups1) {
        owner = profileDeleteClickListener;
        profileBackups = profileBackups1;
    }

    public final void run() {
        Iterator i = profileBackups.iterator();
        while(i.hasNext()) {
            String packageName = (String)i.next();
            ProfileUtils.deleteProfile(packageName, owner.profileName);
        }
        SharedPreferences sp = owner.adapter.context.getSharedPreferences("DataProfilesCache", 0);
        android.content.SharedPreferences.Editor editor = sp.edit();
        // The key is removed before refreshAdapter so that the rebuilt list no longer shows the
        // name. If that name was the current profile, refreshAdapter also clears it and runs the
        // callback.
        editor.remove("profile." + owner.profileName);
        editor.commit();
        owner.adapter.manager.refreshAdapter(owner.adapter.refreshCallback, owner.adapter.context);
        ToastHelper.showToast(owner.adapter.context.getString(R.string.data_profiles_del_done, owner.profileName), 1);
    }
}
