/*
 * Handles the OK button of the new-profile dialog: it checks the typed name and records it in the
 * profile cache.
 */
package app.backup;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

final class CreateProfileClickListener implements View.OnClickListener {
    
    private NewProfileDialog dialog;
    private EditText nameField;
    
    CreateProfileClickListener(NewProfileDialog dialog1, EditText edittext) {
        dialog = dialog1;
        nameField = edittext;
    }

    /**
     * The name is trimmed, then rejected if it is empty, matches a listed name or contains "/",
     * because it becomes a folder name under .data_profiles. Example: " work " is stored as "work".
     */
    public final void onClick(View view) {
        String profileName;
        boolean nameOk;
        int i;
        
        profileName = nameField.getText().toString().trim();
        nameOk = true;
        i = 0;
        int nProfiles;
        // Only String items are profile names, so the refresh and new-profile markers never match.
        // The match is case-sensitive, so "Work" and "work" can both exist.
        for(nProfiles = dialog.manager.adapter.getCount(); i<nProfiles; i++) {
            Object item = dialog.manager.adapter.getItem(i);
            if ((item instanceof String) && item.equals(profileName)) {
                nameOk = false;
                break;
            }
        }
        if( nameOk && !profileName.isEmpty() && !profileName.contains("/")) {
            SharedPreferences sp = dialog.context.getSharedPreferences("DataProfilesCache", 0);
            android.content.SharedPreferences.Editor editor = sp.edit();
            // Only the key matters, because getProfileNames reads the "profile." keys and ignores
            // the empty value. No folder is made here, so a Refresh drops this name again unless
            // some app has a folder of that name by then.
            editor.putString("profile." + profileName, "");
            editor.commit();
            dialog.dismiss();
            dialog.manager.refreshAdapter(dialog.onChanged, dialog.context);
            ToastHelper.showToast(dialog.context.getString(R.string.data_profiles_new_done, profileName), 1);
        } else {
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.data_profiles_bad_name), 1);
        }
    }
}
