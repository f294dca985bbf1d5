package app.backup;

import android.app.Activity;

/**
 * Opens the multi-purpose pager dialog for an app entry.
 */
public final class DialogLauncher extends BaseMaintenance {
    public static void openMultiPurposeDialog(AppEntry appEntry, int startPage,
            Runnable onDismiss, Activity owner) {
        // The dialog is built for its side effects, and no reference is kept.
        new PagerDialog(appEntry, startPage, onDismiss, owner);
    }
}
