/*
 * Picks the platform theme and home-button behaviour for the running API level and caches dropdown
 * text colours. Newer-API calls go through compatibility helpers, reached only after the matching
 * version check passes.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public final class ThemeUtils {

    /**
     * Stays -1 below Honeycomb; otherwise it holds the platform home ID read through the compat
     * helper.
     */
    public static final int homeButtonId = AppEntry.isHoneycombOrLater() ? ActionBarCompat.get_android_R_id_home() : -1;  // android.R.id.home

    /**
     * Checks newest first: DeviceDefault on ICS and later, Holo on Honeycomb, otherwise the base
     * Theme.
     */
    public static int getDefaultThemeId() {
        if (AppEntry.isIcsOrLater()) {
            return ActionBarCompatIcs.get_android_R_style_Theme_DeviceDefault();
        } else if (AppEntry.isHoneycombOrLater()) {
            return ActionBarCompat.get_android_R_style_Theme_Holo();
        }
        return android.R.style.Theme;
    }

    private static ColorStateList textColorCache;

    /**
     * Inflates the platform dropdown row once and keeps its text colours. Later calls reuse them,
     * so the first context's theme decides the colours.
     */
    public static ColorStateList getDropdownTextColors(Context context) {
        if (textColorCache == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
            ColorStateList csl = ((TextView) v.findViewById(android.R.id.text1)).getTextColors();
            textColorCache = csl;
        }
        return textColorCache;
    }

    public static void enableHomeButton(Activity activity) {
        if (AppEntry.isIcsOrLater()) {
            ActionBarCompatIcs.setHomeButtonEnabled(activity);
        }
    }

    public static void enableHomeButtonDialog(Dialog dialog) {
        if (AppEntry.isIcsOrLater()) {
            ActionBarCompatIcs.setHomeButtonEnabled(dialog);
        }
    }

}
