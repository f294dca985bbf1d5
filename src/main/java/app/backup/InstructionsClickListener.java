package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

/**
 * Instructions button of the overview: shows the root setup steps.
 */
final class InstructionsClickListener implements View.OnClickListener {
    private final MainTabFactory tab;

    InstructionsClickListener(MainTabFactory tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.showRootSetupSteps(tab.activity);
    }
}
