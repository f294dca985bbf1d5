/*
 * Handles a click on a profile list row, based on the row's item. The new-profile marker opens the
 * name dialog, and the refresh marker rebuilds the name cache from disk. A profile name switches
 * every app that has profiles to that profile.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Iterator;
import java.util.Set;

final class ProfileItemClickListener implements View.OnClickListener {
    
    private ProfileListAdapter adapter;
    private Object item;
    
    ProfileItemClickListener(ProfileListAdapter profileListAdapter, Object item1) {
        adapter = profileListAdapter;
        item = item1;
    }

    @Override
    public final void onClick(View view) {
        ProfileManager manager = adapter.manager;
        Object item = this.item;
        Runnable refreshCallback = adapter.refreshCallback;
        Context context = adapter.context;
        // The markers are plain objects owned by the manager, so they are compared by identity.
        if(item == manager.newProfileMarker) {
            new NewProfileDialog(manager, context, context, refreshCallback).show();
        } else if(item == manager.refreshMarker) {
            Set backupProfiles = ProfileUtils.allProfileNames();
            Set cachedProfileNames = ProfileManager.getProfileNames(context);
            SharedPreferences sp = context.getSharedPreferences("DataProfilesCache", 0);
            android.content.SharedPreferences.Editor editor = sp.edit();
            // All removes are queued before the puts in one editor, so a name that is both cached
            // and on disk is kept. Example: cache {a, b} and disk {b, c} give {b, c} after commit.
            Iterator k = cachedProfileNames.iterator();
            while(k.hasNext()) {
                String profileName = (String)k.next();
                editor.remove((new StringBuilder("profile.")).append(profileName).toString());
            }
            k = backupProfiles.iterator();
            while(k.hasNext()) {
                String profileName = (String)k.next();
                editor.putString((new StringBuilder("profile.")).append(profileName).toString(), "");
            }
            editor.commit();
            manager.refreshAdapter(refreshCallback, context);
            ToastHelper.showToast(context.getString(R.string.data_profiles_refresh_toast, Integer.valueOf(backupProfiles.size())), 1);
        } else if(item instanceof String) {
            // The manager's dialog must already be set, because it is dismissed before the switch.
            manager.dialog.dismiss();
            ProfileManager.selectProfile((String)item, context);
            refreshCallback.run();
        }
    }
}
