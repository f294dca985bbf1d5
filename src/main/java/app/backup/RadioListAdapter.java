/*
 * List adapter for a folder picker. Each folder row becomes a radio button with a caption showing
 * its backup count. The button is checked when the folder equals the current folder reached
 * through parent.owner.owner.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class RadioListAdapter
extends InflatingArrayAdapter<BackupFolderPreference.FolderItem> {
    final ShowItemsDialogTask parent;
    private ArrayList items;

    RadioListAdapter(ShowItemsDialogTask folderSelectTask, Context context, int resource, List objects, ArrayList folderItems) {
        super(context, 2130903072, objects);
        this.parent = folderSelectTask;
        this.items = folderItems;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup viewGroup, boolean inflated) {
        // position indexes folderItems, so that list must line up with the objects given to the
        // superclass.
        BackupFolderPreference.FolderItem folderItem = (BackupFolderPreference.FolderItem)this.items.get(position);
        // Only the row whose folder equals currentFolder shows as checked, so at most one button
        // is on when folders are distinct.
        boolean checked = folderItem.folder.equals(this.parent.owner.owner.currentFolder);
        RadioButton radioButton = (RadioButton)view.findViewById(2131296388);
        radioButton.setTextColor(ThemeUtils.getDropdownTextColors(this.getContext()));
        // A new listener is attached on every bind, so a recycled view always acts on the item it
        // currently shows.
        radioButton.setOnClickListener(new ItemDismissClickListener(this, folderItem));
        radioButton.setText(folderItem.folder.getDisplayName());
        radioButton.setChecked(checked);
        TextView textView = (TextView)view.findViewById(2131296389);
        textView.setTextColor(ThemeUtils.getDropdownTextColors(this.getContext()));
        // The caption formats the folder's backupCount into a string resource.
        textView.setText((CharSequence)this.getContext().getString(2131165477, new Object[]{folderItem.backupCount}));
    }
}
