/*
 * SafeRunnable work that sets the activity title from the id returned by getAppIconRes and shows
 * the message in statusView.
 */
package app.backup;

final class SetTitleAndTextTask extends SafeRunnable {
    private TextUpdater owner;
    private String message;

    SetTitleAndTextTask(TextUpdater owner, String message) {
        super();
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void doWork() {
        owner.activity.setTitle(owner.activity.getString(AppContext.getAppIconRes()));
        owner.statusView.setText(this.message);
    }
}
