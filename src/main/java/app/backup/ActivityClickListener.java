/*
 * On a click, asks the given MainActivity to toggle its search row through the static
 * toggleSearchRow.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
    private MainActivity activity;

    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.toggleSearchRow(activity);
    }
}
