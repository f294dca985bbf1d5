/*
 * Binds one row of the app list to an AppEntry. The first time a row view is inflated, its child
 * views are looked up once and kept in a MainActivity.ItemHolder set as the view's tag; recycled
 * views reuse that holder. Name, colors, strike-through, icons and status icon are set right away.
 * The date view gets a placeholder, and an AppUpdateTask is registered with the activity's task
 * runner under this view for the same entry.
 */
package app.backup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.List;

public final class AppListAdapter2 extends InflatingArrayAdapter<AppEntry> {
    final MainActivity activity;

    public AppListAdapter2(MainActivity activity, Context context, int resource, List items) {
        super(context, 2130903080, items);
        this.activity = activity;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup parent, boolean isNew) {
        MainActivity.ItemHolder holder;
        // isNew is true only for a freshly inflated view; every other call relies on the holder
        // already being in the tag.
        if (isNew) {
            holder = new MainActivity.ItemHolder();
            view.setTag(holder);
            holder.nameView = (TextView)view.findViewById(2131296336);
            holder.layout = (LinearLayout)view.findViewById(2131296410);
            holder.appInfoView = (AppInfoView)view.findViewById(2131296412);
            holder.visibilityView = view.findViewById(2131296413);
            holder.summaryView = (TextView)view.findViewById(2131296414);
            holder.iconView = (ImageView)view.findViewById(2131296411);
            holder.overlayIcon = (ImageView)view.findViewById(2131296376);
            holder.statusIcon = (ImageView)view.findViewById(2131296416);
            holder.dateView = (TextView)view.findViewById(2131296415);
        } else {
            holder = (MainActivity.ItemHolder)view.getTag();
        }

        AppEntry entry = (AppEntry)this.getItem(position);
        FlaggedValue display = entry.buildDisplayItem(this.activity);
        holder.nameView.setTextColor(display.priority);
        holder.nameView.setText(display.label);
        TextView nameView = holder.nameView;
        int paintFlags = holder.nameView.getPaintFlags();
        int newPaintFlags;
        // Both branches write the flag because the view may be recycled from another row:
        // strike-through is added when display.enabled is true and removed otherwise, and the
        // other paint flags are kept as they were.
        if (display.enabled) {
            newPaintFlags = paintFlags | Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            newPaintFlags = paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG;
        }

        nameView.setPaintFlags(newPaintFlags);
        // The else branch matters on recycled rows, resetting a background left by a frozen entry.
        if (entry.frozen) {
            holder.layout.setBackgroundColor(-14409656);
        } else {
            holder.layout.setBackgroundColor(-16777216);
        }

        boolean visible;
        // visible ends true only when packageInfo is non-null and its flags carry the bit tested
        // below; every other path falls through to false.
        flagCheck: {
            holder.appInfoView.setAppInfo(entry);
            boolean installed;
            if (entry.packageInfo != null) {
                installed = true;
            } else {
                installed = false;
            }

            if (installed) {
                boolean flagSet;
                // 128: updated system app
                if ((entry.packageInfo.applicationInfo.flags & 128) != 0) {
                    flagSet = true;
                } else {
                    flagSet = false;
                }

                if (flagSet) {
                    visible = true;
                    break flagCheck;
                }
            }

            visible = false;
        }

        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden visibility view takes no space.
        holder.visibilityView.setVisibility(visible ? 0 : 8);
        // The sort order is read from the default shared preferences on each bind and also handed
        // to AppUpdateTask, so the date visibility chosen here and the summary built there follow
        // the same order.
        AppEntry.SortOrder sortOrder = PrefUtils.getAppListSorting(PreferenceManager.getDefaultSharedPreferences(this.getContext()));
        String cachedLabel = null;
        // labelRef may be null, or its get() may return null; either way the summary falls back to
        // a fixed string resource.
        if (entry.labelRef != null) {
            cachedLabel = (String)entry.labelRef.get();
        }

        TextView summaryView = holder.summaryView;
        String summary;
        if (cachedLabel != null) {
            summary = cachedLabel;
        } else {
            summary = this.activity.getString(2131165265);
        }

        summaryView.setText(summary);
        // getIcon returns either an Integer resource id or a Drawable, and the matching ImageView
        // setter is picked by type.
        Object icon = entry.getIcon(true, this.activity);
        ImageView iconView = holder.iconView;
        if (icon instanceof Integer) {
            iconView.setImageResource((Integer)icon);
        } else {
            iconView.setImageDrawable((Drawable)icon);
        }

        Integer overlayResource = entry.cachedValue;
        // A null cachedValue clears the overlay so a recycled row drops the previous entry's
        // overlay.
        if (overlayResource != null) {
            holder.overlayIcon.setImageResource(overlayResource);
        } else {
            holder.overlayIcon.setImageDrawable((Drawable)null);
        }

        // Installed packages get a status icon from the external-storage flag. Otherwise
        // isSelectable is checked before isRestorable, so an entry that is both gets the
        // selectable icon, and one that is neither gets no icon.
        if (entry.packageInfo != null) {
            int flags = entry.packageInfo.applicationInfo.flags;
            boolean onExternalStorage;
            // 262144: installed on external storage
            if ((flags & 262144) != 0) {
                onExternalStorage = true;
            } else {
                onExternalStorage = false;
            }

            ImageView statusIcon = holder.statusIcon;
            int statusResource;
            if (onExternalStorage) {
                statusResource = 2130837568;
            } else {
                statusResource = 2130837504;
            }

            statusIcon.setImageResource(statusResource);
        } else {
            if (entry.isSelectable()) {
                holder.statusIcon.setImageResource(2130837577);
            } else if (entry.isRestorable()) {
                holder.statusIcon.setImageResource(2130837506);
            } else {
                holder.statusIcon.setImageDrawable((Drawable)null);
            }
        }

        int dateVisibility;
        // Install date and last update are the sort orders that AppUpdateTask fills from install and update
        // times. Those PackageInfo fields exist only from API level 9, so the date view stays
        // hidden below that. Size and data date always show it.
        switch (sortOrder) {
            case BY_INSTALL_DATE:
            case BY_LAST_UPDATE_TIME:
                if (AppContext.sdkVersion >= 9) {
                    dateVisibility = 0;
                } else {
                    dateVisibility = 8;
                }
                break;
            case BY_APP_PLUS_DATA_SIZE:
            case BY_DATA_LAST_MODIFIED:
                dateVisibility = 0;
                break;
            default:
                dateVisibility = 8;
                break;
        }

        holder.dateView.setVisibility(dateVisibility);
        // Text and typeface are reset so a recycled row does not keep the previous entry's date
        // text or face.
        holder.dateView.setText(2131165265);
        holder.dateView.setTypeface(Typeface.DEFAULT);
        // Set before the task is registered, because AppUpdateTask.create compares this name with
        // its entry's and returns null once the row shows another package.
        holder.packageName = entry.packageName;
        MainActivity.getTaskRunner(this.activity).put(view, new AppUpdateTask(this, entry, view, sortOrder, dateVisibility, holder));
    }
}
