/*
 * Click handler that first runs the adapter's before-action callback, then opens the
 * install-options dialog for this list item's app, using the adapter's shared state and callbacks.
 */
package app.backup;

import android.view.View;

final class ConfirmOkListener implements View.OnClickListener {
    private AppActionDialog.ListItem listItem;
    private ItemAdapter adapter;

    ConfirmOkListener(final ItemAdapter adapter, final AppActionDialog.ListItem listItem) {
        this.adapter = adapter;
        this.listItem = listItem;
    }

    @Override
    public final void onClick(final View view) {
        this.adapter.onBeforeAction.run();
        AddonInstaller.showInstallOptionsDialog(this.adapter.app, null, this.adapter.onActionDone, this.adapter.options, this.adapter.activity, this.listItem.app, this.adapter.callback);
    }
}
