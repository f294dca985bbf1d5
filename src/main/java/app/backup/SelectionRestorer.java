package app.backup;

final class SelectionRestorer implements Runnable {
    private ShowListRunnable owner;

    SelectionRestorer(ShowListRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Scrolls the list back to the position the fetch was started with.
        owner.parent.activity.listView.setSelection(owner.parent.scrollPosition);
    }
}
