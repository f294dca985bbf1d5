package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

/**
 * Without root tools: hides the status rows that need them and says why.
 */
final class LimitedFeaturesRunnable implements Runnable {
    private final MainTabFactory tab;

    LimitedFeaturesRunnable(MainTabFactory tab) {
        this.tab = tab;
    }

    static void showRows(View root, boolean show) {
        for (int id : new int[] {R.id.suWrapper, R.id.suassWrapper, R.id.signatureWrapper, R.id.toolWrapper, R.id.cloudWrapper})
            root.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void run() {
        showRows(tab.activity.getWindow().getDecorView(), false);
        MainActivity.showMessage(tab.activity, R.string.superuser_say_what_title,
            tab.activity.getString(R.string.help_root_needed) + "\n\n" + tab.activity.getString(R.string.su_root_warning_disclaimer));
    }
}
