package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackupSelectionActivity extends Activity {

	/**
	 * Apps offered for selection, each mapped to a stored record or to null. While this is non-null,
	 * onCreate shows a selection dialog for these apps.
	 */
	public static HashMap pendingItems = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the selection dialog for the pending items, or close right away.
		if (!MainActivity.isReady() || pendingItems == null) {
			finish();
			return;
		}
		final Handler handler = new Handler();
		// Label each entry by whether it is mapped to a stored record.
		Map<AppEntry, String> extraLabels = new HashMap<AppEntry, String>();
		for (AppEntry entry : (Set<AppEntry>) pendingItems.keySet()) {
			Map<String, String> record = (Map<String, String>) pendingItems.get(entry);
			// A null record gets the new label. Any stored record gets the existing apk label.
			extraLabels.put(entry, getString(record != null ? R.string.select_backup_label_existing_apk : R.string.select_backup_label_new));
		}
		Dialog dialog = new AppSelectionDialog(new ArrayList<AppEntry>(pendingItems.keySet()),
			extraLabels, new HashSet<AppEntry>(pendingItems.keySet()), getString(R.string.backup_confirm_caption_nodata),
			getString(R.string.progress_backup_caption), BackupPanel.SelectionMode.ALWAYS, false, false, false, false, false, false, false, true, this,
			new BackupSelectionHandler(this, handler));
		// Cancelling clears pendingItems so the same apps are not offered again.
		dialog.setOnCancelListener(new CancelListener3(this));
		dialog.show();
	}
}
