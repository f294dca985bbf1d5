/*
 * Posted to the UI handler after a restore, it tells the main list adapter to refresh and does
 * nothing when no adapter exists.
 */
package app.backup;

import android.widget.ArrayAdapter;

import com.pridatia.TitaniumBackup.MainActivity;

final class RefreshAdapterTask extends SafeRunnable {

	private CloudSync sync;

	RefreshAdapterTask(CloudSync sync) {
		this.sync = sync;
	}

	RefreshAdapterTask(SystemInstallSuccessTask parent) {
	}

	@Override
	public final void doWork() {
		ArrayAdapter<?> adapter = MainActivity.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
