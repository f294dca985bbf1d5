package app.backup;

import android.graphics.drawable.Drawable;

/**
 * Sets a loaded app icon into its panel row, unless the row now shows another app.
 */
final class IconRunnable implements Runnable {
    private final TagMatchCallback callback;
    private final Object icon;

    IconRunnable(TagMatchCallback callback, Object icon) {
        this.callback = callback;
        this.icon = icon;
    }

    @Override
    public final void run() {
        if (!callback.item.packageName.equals(callback.tag.packageName)) return;
        if (icon instanceof Integer) callback.tag.icon.setImageResource((Integer) icon);
        else callback.tag.icon.setImageDrawable((Drawable) icon);
    }
}
