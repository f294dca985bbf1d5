package app.backup;

import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Starts the restore of the selected packages from an Android backup: the first mode restores only
 * the apps, the second only the data, the third both.
 */
final class StartImportListener implements View.OnClickListener {
	private final BackupImportActivity activity;
	private final RadioButton appOnly, dataOnly, appAndData;
	private final ArrayList<AppEntry> entries;
	private final Set selected;
	private final Map apks;
	private final Uri uri;

	StartImportListener(BackupImportActivity activity, RadioButton appOnly, RadioButton dataOnly, RadioButton appAndData, ArrayList<AppEntry> entries, Set selected, Map apks, Uri uri) {
		this.activity = activity;
		this.appOnly = appOnly;
		this.dataOnly = dataOnly;
		this.appAndData = appAndData;
		this.entries = entries;
		this.selected = selected;
		this.apks = apks;
		this.uri = uri;
	}

	@Override
	public final void onClick(View view) {
		ArrayList<AppEntry> list = new ArrayList<AppEntry>();
		for (AppEntry entry : entries)
			if (selected.contains(entry.packageName))
				list.add(entry);
		if (!list.isEmpty())
			BackupImportActivity.startRestore(activity, list, apks, !dataOnly.isChecked(), !appOnly.isChecked(), uri);
	}
}
