/*
 * Fills each row of the storage choice list with a heading, a description and a dimmed warning,
 * reusing the change-log row layout's version, description and warning views. Rows are read from
 * items by position, not from the backing list given to the superclass.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class VersionInfoAdapter extends InflatingArrayAdapter<BackupFolderPreference.ListRow> {
    private ArrayList<BackupFolderPreference.ListRow> items;
    private BackupFolderPreference owner;

    VersionInfoAdapter(BackupFolderPreference owner, Context context, int maxFieldSize, List<BackupFolderPreference.ListRow> backingList, ArrayList<BackupFolderPreference.ListRow> items) {
        super(context, R.layout.change_logs_row, backingList);
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void bindView(int position, View convertView, ViewGroup parent, boolean isSelectedState) {
        String version;
        String description;
        String warning;
        TextView tvVersion = (TextView) convertView.findViewById(R.id.version);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.description);
        TextView tvWarning = (TextView) convertView.findViewById(R.id.warning);
        tvVersion.setTextColor(ThemeUtils.getDropdownTextColors(getContext()));
        tvDescription.setTextColor(ThemeUtils.getDropdownTextColors(getContext()));
        // The warning line uses the same dropdown colors at alpha 128 of 255, about half opaque.
        tvWarning.setTextColor(ThemeUtils.getDropdownTextColors(getContext()).withAlpha(128));
        BackupFolderPreference.ListRow item = (BackupFolderPreference.ListRow) this.items.get(position);
        // As in StorageOptionListener, code 0 means a row backed by a storage entry, and other
        // codes are mapped through SelectionModeSwitch.cases at code minus one.
        if (item.code != 0) {
            switch (SelectionModeSwitch.cases[item.code - 1]) {
                case 1:
                    version = getContext().getString(R.string.heading_internal_storage);
                    // The Android version text goes in as a format argument rather than being part
                    // of the resource.
                    description = getContext().getString(R.string.description_since_file_access_API_introduction, new Object[]{"5.0"});
                    warning = getContext().getString(R.string.description_implicit_access_via_file_API);
                    break;
                case 2:
                    version = getContext().getString(R.string.heading_application_data_folder);
                    description = getContext().getString(R.string.description_application_data_storage);
                    warning = getContext().getString(R.string.description_before_file_access_API_introduction, new Object[]{"4.4"});
                    break;
                case 3:
                    version = getContext().getString(R.string.heading_SD_card);
                    // The SD card row has no description or warning, so both views get null text
                    // and show nothing.
                    description = null;
                    warning = null;
                    break;
                default:
                    throw new RuntimeException();
            }
        } else {
            StorageUsageView.StorageEntry option = item.option;
            // For an entry labelled Card with path /mnt/card, the heading is the app data folder
            // heading followed by " - Card", and the description starts with /mnt/card on its own
            // line.
            version = getContext().getString(R.string.heading_application_data_folder) + " - " + option.label;
            description = option.path + "\n" + getContext().getString(R.string.description_application_data_storage);
            warning = getContext().getString(R.string.description_before_file_access_API_introduction, new Object[]{"4.4"});
        }
        tvVersion.setText(version);
        tvDescription.setText(description);
        tvWarning.setText(warning);
    }
}
