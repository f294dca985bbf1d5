/*
 * Binds one saved settings record per row of the backup list dialog. Each row's three text views
 * take the dropdown theme colours, then show the record's formatted timestamp, its first two
 * detail strings, and its third detail string inside a size label.
 */
package app.backup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

import java.util.List;

final class BackupEntryAdapter extends InflatingArrayAdapter<DeviceIdHelper.DeviceRecord> {
    private BackupResultsDialog dialog;

    BackupEntryAdapter(BackupResultsDialog backupResultsDialog, Context context, int layoutResource, List list) {
        super(context, R.layout.backup_entry_item, list);
        this.dialog = backupResultsDialog;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup viewGroup, boolean flag) {
        TextView dateText = (TextView) view.findViewById(R.id.device_id_entry_date_text);
        TextView detailsText = (TextView) view.findViewById(R.id.device_id_entry_details_1_text);
        TextView extraDetailsText = (TextView) view.findViewById(R.id.device_id_entry_details_2_text);
        ColorStateList textColors = ThemeUtils.getDropdownTextColors(getContext());
        // All three labels get the same theme colour list, so rows match the dropdown style
        // whatever the base theme is.
        for (TextView label : new TextView[]{dateText, detailsText, extraDetailsText}) {
            label.setTextColor(textColors);
        }
        DeviceIdHelper.DeviceRecord deviceRecord = getItem(position);
        dateText.setText(DateTimeFormatter.formatDateTime(deviceRecord.timestamp));
        // Shows the first two detail strings as "first (second)", for example "X (Y)".
        detailsText.setText(deviceRecord.details[0] + " (" + deviceRecord.details[1] + ")");
        // The third detail string is filled into the backupsize_of_settings_text format, using the
        // owning task's context.
        extraDetailsText.setText(this.dialog.backupTask.context.getString(R.string.backupsize_of_settings_text, new Object[]{deviceRecord.details[2]}));
    }
}
