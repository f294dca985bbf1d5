package app.backup;

/** Unchecks every column of the chooser. */
final class UncheckAllClickListener extends CheckAllClickListener {
	UncheckAllClickListener(FileChooserDialog dialog, CheckableItemAdapter adapter) {
		super(dialog, adapter, false);
	}
}
