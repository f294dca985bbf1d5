/*
 * Forwards a click to MarketCheckin.openMarketSearch, passing the AppInfoDialog's app entry and
 * activity as they are at click time.
 */
package app.backup;

import android.content.Context;
import android.view.View;

final class ActionClickListener implements View.OnClickListener
{
    private AppInfoDialog dialog;

    ActionClickListener(AppInfoDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        MarketCheckin.openMarketSearch(this.dialog.backupHelper, (Context)this.dialog.activity);
    }
}
