/*
 * Dialog click handler: item 0 calls MainActivity.applyChoice with false and item 1 with true, for
 * the activity given at construction.
 */
package app.backup;

import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity;

    public ChoiceClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                MainActivity.applyChoice(activity, false);
                return;
            case 1:
                MainActivity.applyChoice(activity, true);
                return;
            // Any other index throws a RuntimeException.
            default:
                throw new RuntimeException();
        }
    }
}
