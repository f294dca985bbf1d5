package app.backup;

import android.content.Intent;
import android.view.View;

/**
 * The overview's status text of the free version, which ends with "Recommended": opens the list
 * of other apps (RecommendedAppsActivity), where the full version's key is listed too.
 */
final class StatusClickListener implements View.OnClickListener {
    private final MainTabFactory tab;

    StatusClickListener(MainTabFactory tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(View v) {
        tab.activity.startActivity(new Intent(tab.activity, RecommendedAppsActivity.class));
    }
}
