package app.backup;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * On the UI thread: writes what AppUpdateTask computed into its row, unless the row now shows
 * another app, and caches the summary and backup icon in the entry for the next bind.
 */
final class AppUpdateRunnable implements Runnable {
    private final AppUpdateTask task;
    private final String dateText;
    private final Typeface typeface;
    private final String summary;
    private final Object icon;
    private final int backupIcon;

    AppUpdateRunnable(AppUpdateTask task, String dateText, Typeface typeface, String summary, Object icon, int backupIcon) {
        this.task = task;
        this.dateText = dateText;
        this.typeface = typeface;
        this.summary = summary;
        this.icon = icon;
        this.backupIcon = backupIcon;
    }

    @Override
    public final void run() {
        task.item.labelRef = new SoftReference<String>(summary);
        task.item.cachedValue = backupIcon;
        if (!task.item.packageName.equals(task.holder.packageName)) return;
        task.holder.summaryView.setText(summary);
        task.holder.overlayIcon.setImageResource(backupIcon);
        if (icon instanceof Integer) task.holder.iconView.setImageResource((Integer) icon);
        else if (icon != null) task.holder.iconView.setImageDrawable((Drawable) icon);
        if (dateText != null) {
            task.holder.dateView.setText(dateText);
            task.holder.dateView.setTypeface(typeface);
        }
    }
}
