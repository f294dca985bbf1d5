/*
 * Sets MainActivity's loading flag and the activity's indeterminate progress indicator visibility
 * to the same boolean value.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ProgressVisibilityTask extends SafeRunnable {
	private boolean indeterminate;

	public ProgressVisibilityTask(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public final void doWork() {
		MainActivity.setLoading(indeterminate);
		MainActivity.getActivity().setProgressBarIndeterminateVisibility(indeterminate);
	}
}
