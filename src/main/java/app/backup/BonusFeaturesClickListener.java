package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.R;

/**
 * The "bonus features" label: shows or hides the extra status rows of the overview.
 */
final class BonusFeaturesClickListener implements View.OnClickListener {
    private final MainTabFactory tab;
    private final View mainView;

    BonusFeaturesClickListener(MainTabFactory tab, View mainView) {
        this.tab = tab;
        this.mainView = mainView;
    }

    @Override
    public final void onClick(View v) {
        LimitedFeaturesRunnable.showRows(mainView, mainView.findViewById(R.id.suWrapper).getVisibility() != View.VISIBLE);
    }
}
