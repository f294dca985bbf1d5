/*
 * Click handler that calls MainActivity.openRootHelp, passing the activity held by the
 * MainTabFactory as the Context.
 */
package app.backup;

import android.content.Context;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class MainActivityClickListener implements View.OnClickListener {
    private MainTabFactory activity;

    MainActivityClickListener(MainTabFactory mainTabFactory) {
        this.activity = mainTabFactory;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.openRootHelp((Context) this.activity.activity);
    }
}
