package app.backup;

final class SelectionRestorer implements Runnable {
    private ShowListRunnable owner;

    SelectionRestorer(ShowListRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Scrolls the list back to the position held in versionLimit.
        owner.parent.listView.patchedListView.setSelection(owner.parent.versionLimit);
    }
}
