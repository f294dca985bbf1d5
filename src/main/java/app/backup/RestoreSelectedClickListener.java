package app.backup;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * "Restore" on the CWM/TWRP app list: restores the selected apps from the backup, only the apps,
 * only the data or both, as the radio buttons say.
 */
final class RestoreSelectedClickListener implements View.OnClickListener {
	private final AppLabelResolver activity;
	private final RadioButton appOnly, dataOnly, appAndData;
	private final ArrayList<AppEntry> apps;
	private final Set selected;
	private final Map appFiles;
	private final AppLabelResolver.BackupTarget target;

	RestoreSelectedClickListener(AppLabelResolver activity, RadioButton appOnly, RadioButton dataOnly, RadioButton appAndData, ArrayList<AppEntry> apps, Set selected, Map appFiles, AppLabelResolver.BackupTarget target) {
		this.activity = activity;
		this.appOnly = appOnly;
		this.dataOnly = dataOnly;
		this.appAndData = appAndData;
		this.apps = apps;
		this.selected = selected;
		this.appFiles = appFiles;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
		ArrayList<AppEntry> list = new ArrayList<AppEntry>();
		for (AppEntry app : apps)
			if (selected.contains(app.packageName))
				list.add(app);
		if (!list.isEmpty())
			AppLabelResolver.access$2100(activity, list, appFiles, !appOnly.isChecked(), !dataOnly.isChecked(), target);
	}
}
