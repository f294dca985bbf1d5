/*
 * Registers as a click handler that, on each click, calls FilterDialog.createLabel with the flags
 * false and true, the stored adapter and the host dialog's context.
 */
package app.backup;

import android.view.View;

final class ActionClickListener3 implements View.OnClickListener {
    
    private FilterDialog host;
    private InflatingArrayAdapter action;
    
    ActionClickListener3(FilterDialog host, InflatingArrayAdapter action) {
        this.host = host;
        this.action = action;
    }
    
    @Override
    public final void onClick(View button) {
        FilterDialog.createLabel(false, true, this.action, this.host.getContext());
    }
}
