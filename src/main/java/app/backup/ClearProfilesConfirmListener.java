/*
 * Handles the positive button of the clear-profiles confirmation that
 * ProfileManager.confirmResetProfiles builds.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

final class ClearProfilesConfirmListener implements android.content.DialogInterface.OnClickListener {
    
    private Context context;
    private AppEntry target;
    private Runnable onDone;
    
    ClearProfilesConfirmListener(AppEntry appentry, Context context1, Runnable runnable) {
        target = appentry;
        context = context1;
        onDone = runnable;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Deletes the app's whole .data_profiles tree, which removes every saved profile and the
        // .current link, then reports and runs the caller's callback.
        ProfileUtils.clearProfiles(target);
        ToastHelper.showToast(context.getString(R.string.clear_profiles_done, target.label), 1);
        onDone.run();
    }
}
