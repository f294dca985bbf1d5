/*
 * Completion callback passed to saveFilterAsync by FilterEditClickListener; it closes that
 * listener's FilterDialog.
 */
package app.backup;

final class DismissDialogRunnable implements Runnable {
    private FilterEditClickListener owner;

    DismissDialogRunnable(FilterEditClickListener listener) {
        owner = listener;
    }

    @Override
    public final void run() {
        owner.owner.dismiss();
    }
}
