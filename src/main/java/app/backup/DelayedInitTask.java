package app.backup;

/** Before API 5 a dialog gets no onAttachedToWindow, so the drop-down width is fixed from here. */
final class DelayedInitTask implements Runnable {
    private final FilterDialog dialog;

    DelayedInitTask(FilterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        new DropDownWidthFixer(dialog).run();
    }
}
