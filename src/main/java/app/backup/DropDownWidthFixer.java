/*
 * Runnable that sets the search field's drop-down width to the gap between the field's left edge
 * and the right edge of the dialog window's decor view.
 */
package app.backup;

import android.widget.AutoCompleteTextView;

final class DropDownWidthFixer implements Runnable {
    private FilterDialog activity;

    DropDownWidthFixer(FilterDialog activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AutoCompleteTextView v = (AutoCompleteTextView) this.activity
                .findViewById(R.id.txtSearch);
        // Example: a decor view right edge of 720 and a field left of 40 give a width of 680.
        v.setDropDownWidth(this.activity.getWindow().getDecorView().getRight()
                - v.getLeft());
    }
}
