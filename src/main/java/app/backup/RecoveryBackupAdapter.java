package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** Rows of the CWM/TWRP backup list: recovery type and backup name. */
final class RecoveryBackupAdapter extends InflatingArrayAdapter<AppLabelResolver.BackupItem> {
	RecoveryBackupAdapter(AppLabelResolver activity, Context context, int layout, List<AppLabelResolver.BackupItem> items) {
		super(context, layout, items);
	}

	@Override
	public final void bindView(int position, View view, ViewGroup parent, boolean isNew) {
		AppLabelResolver.BackupItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.type + ": " + item.name);
	}
}
