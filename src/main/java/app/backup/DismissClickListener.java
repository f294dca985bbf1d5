/*
 * Closes the AppInfoDialog it was built with on any click; AppInfoDialog attaches it to one of its
 * buttons.
 */
package app.backup;

import android.view.View;

final class DismissClickListener implements View.OnClickListener
{
    private AppInfoDialog dialog;

    DismissClickListener(AppInfoDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        this.dialog.dismiss();
    }
}
