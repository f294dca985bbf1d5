/*
 * Binds each AppEntry of the panel's list to a row made of a check box (label, colour,
 * strike-through), an optional bracketed label and an icon. Row state comes from the owning
 * BackupPanel: its labels map, its excluded and selected sets through BackupPanel.isItemEnabled,
 * and its observer. Check changes and long presses go to listeners built with this adapter and the
 * row's item or position.
 */
package app.backup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

import java.util.List;

final class AppListAdapter extends InflatingArrayAdapter<AppEntry> {
    final BackupPanel dialog;
    final RadioGroupView toggle;
    final Context context;

    AppListAdapter(BackupPanel dialog, Context context, int resource, List<AppEntry> objects,
                   Context context2, RadioGroupView toggle) {
        // The layout given to super is always backup_list_item, whatever resource is passed. The
        // context used later for display items and icons is context2.
        super(context, R.layout.backup_list_item, objects);
        this.dialog = dialog;
        this.context = context2;
        this.toggle = toggle;
    }

    @Override
    public final void bindView(int position, View convertView, ViewGroup parent, boolean createdView) {
        BackupPanel.AppViewHolder holder;
        // createdView is true only for a freshly inflated row. The holder is built once and kept
        // in the view's tag, so recycled rows skip the findViewById lookups.
        if (createdView) {
            holder = new BackupPanel.AppViewHolder();
            convertView.setTag(holder);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.title);
            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        } else {
            holder = (BackupPanel.AppViewHolder) convertView.getTag();
        }

        final AppEntry item = getItem(position);
        final FlaggedValue listItem = item.buildDisplayItem(context);
        holder.checkBox.setTextColor(listItem.priority);
        holder.checkBox.setText(listItem.label);
        holder.checkBox.setPaintFlags(listItem.enabled
                ? holder.checkBox.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : holder.checkBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        holder.label.setVisibility(dialog.labels != null ? View.VISIBLE : View.GONE);
        if (dialog.labels != null) {
            holder.label.setText("(" + dialog.labels.get(item) + ")");
        }
        holder.checkBox.setEnabled(BackupPanel.isItemEnabled(dialog, item, toggle));
        // The previous listener is detached first, so setting the checked state for this item does
        // not fire the listener left over from the item the recycled row showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(dialog.selected.contains(item));
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(this, item));
        final Object iconHolder = item.getIcon(true, context);
        // getIcon yields either a resource id or a Drawable, and each needs its own setter.
        if (iconHolder instanceof Integer) {
            holder.icon.setImageResource((Integer) iconHolder);
        } else {
            holder.icon.setImageDrawable((Drawable) iconHolder);
        }
        holder.packageName = item.packageName;
        dialog.observer.put(convertView, new TagMatchCallback(this, item, convertView, holder));
        // One listener bound to this position serves the icon, the check box and the label, so a
        // long press anywhere on the row acts on the same item.
        final BackupItemLongClickListener listener = new BackupItemLongClickListener(this, position);
        holder.icon.setOnLongClickListener(listener);
        holder.checkBox.setOnLongClickListener(listener);
        holder.label.setOnLongClickListener(listener);
    }
}
