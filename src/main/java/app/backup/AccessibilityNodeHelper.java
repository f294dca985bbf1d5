/*
 * Static helpers that cast an untyped object to AccessibilityNodeInfo and forward one call each,
 * so passing any other type throws ClassCastException.
 */
package app.backup;

import android.view.accessibility.AccessibilityNodeInfo;

class AccessibilityNodeHelper {
    public static void addAction2(Object info, int action_id) {
        ((AccessibilityNodeInfo) info).addAction(action_id);
    }

    public static void setClassName2(Object info, CharSequence className) {
        ((AccessibilityNodeInfo) info).setClassName(className);
    }

    public static void setScrollable2(Object info, boolean scrollable) {
        ((AccessibilityNodeInfo) info).setScrollable(scrollable);
    }
}
