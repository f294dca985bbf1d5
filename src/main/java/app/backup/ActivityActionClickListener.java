/*
 * Click handler that opens MainActivity, through MainActivity.launch, from the change-log screen
 * it was built with.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class ActivityActionClickListener implements View.OnClickListener {
    private ChangeLogActivity activity;

    ActivityActionClickListener(ChangeLogActivity changeLogActivity) {
        this.activity = changeLogActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.launch(this.activity);
    }
}
