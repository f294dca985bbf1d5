/*
 * Starts a sync with a new Handler and a false flag when clicked, but only once MainActivity
 * reports that it is ready.
 */
package app.backup;

import android.os.Handler;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class SyncClickListener implements View.OnClickListener {

    private MainTabFactory owner;

    SyncClickListener(MainTabFactory owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (MainActivity.isReady()) {
            owner.activity.startSync(new Handler(), false);
        }
    }

}
