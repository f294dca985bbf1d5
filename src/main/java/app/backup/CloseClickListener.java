/*
 * Click handler that closes the ChangeLogActivity it was built with by finishing it.
 */
package app.backup;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private ChangeLogActivity activity;

    CloseClickListener(ChangeLogActivity changeLogActivity) {
        this.activity = changeLogActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
