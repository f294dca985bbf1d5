/*
 * Handles the positive button of the save-to-profile confirmation. It ties the app to the profile
 * named when the dialog was built, then reports and runs the caller's callback.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

final class SaveToProfileConfirmListener implements DialogInterface.OnClickListener {

    private Context context;
    private AppEntry target;
    private Runnable onDone;
    private String profileName;

    SaveToProfileConfirmListener(AppEntry target1, String profileName1, Context context1, Runnable onDone1) {
        target = target1;
        profileName = profileName1;
        context = context1;
        onDone = onDone1;
    }

    public final void onClick(DialogInterface dialog, int which) {
        ProfileUtils.saveToProfile(target, profileName);
        ToastHelper.showToast(context.getString(R.string.save_to_profile_done, target.label), 1);
        onDone.run();
    }
}
