/*
 * Handles the button that clears an app's data. Depending on whether the app has profiles and on
 * the manual-wipe preference, it either asks first or runs the clearing task at once. The task is
 * a ConfirmedRunnable that shares a one-element flag with the keep-current button's listener, so
 * the flag reads true only when that button was chosen.
 */
package app.backup;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridatia.TitaniumBackup.R;

final class BackupButtonListener implements View.OnClickListener {
    final ItemAdapter owner;

    BackupButtonListener(ItemAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // A one-element array lets the dialog listener and the runnable share a flag that is set
        // after onClick has already returned.
        final boolean[] confirmed = {false};

        final Runnable instruction = new ConfirmedRunnable(this, confirmed);

        if (ProfileUtils.hasProfiles(owner.app.packageName)) {
            final String currentProfile = ProfileUtils.readCurrentProfile(owner.app.packageName);
            final AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());

            builder.setTitle(R.string.profile_swap);
            builder.setMessage(owner.getContext().getString(
                    R.string.profile_confirm_swap, owner.app.label));
            builder.setPositiveButton(
                    owner.getContext().getString(
                            R.string.profile_confirm_swap_keep_current, currentProfile),
                    new ConfirmPositiveListener(this, confirmed, instruction));
            builder.setNegativeButton(R.string.profile_confirm_swap_overwrite_current,
                    new ConfirmNegativeListener(this, instruction));
            builder.show();
        } else {
            // Without profiles, every policy except NEVER shows a confirmation first. Cancelling
            // does nothing, and confirming runs the task with the flag still false.
            if (PrefUtils.getConfirmManualDataWipe(
                    PreferenceManager.getDefaultSharedPreferences(owner.getContext()))
                    != AppActionDialog.RunPolicy.NEVER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());

                builder.setTitle(R.string.profile_swap);
                builder.setMessage(owner.getContext().getString(R.string.confirm_manual_data_wipe,
                        owner.app.label));
                builder.setPositiveButton(R.string.confirm_manual_data_wipe_confirm,
                        new ConfirmNegativeListener(this, instruction));
                builder.setNegativeButton(R.string.confirm_manual_data_wipe_cancel, null);
                builder.show();
            } else {
                instruction.run();
            }
        }
    }
}
