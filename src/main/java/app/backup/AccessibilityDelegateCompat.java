/*
 * Adapts accessibility delegates passed around as plain Object: the static helpers cast the Object
 * to View.AccessibilityDelegate and forward the call. createDelegate wraps an
 * AccessibilityDelegateListener in an AccessibilityDelegateWrapper, and the listener declares the
 * callbacks that wrapper can route to.
 */
package app.backup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

class AccessibilityDelegateCompat {
	public static Object getDelegateNodeProvider(Object delegate, View host) {
		// The cast throws ClassCastException when the object is not a View.AccessibilityDelegate,
		// for example the raw listener instead of what createDelegate returned.
		return ((View.AccessibilityDelegate) delegate).getAccessibilityNodeProvider(host);
	}

	public static Object createDelegate(final AccessibilityDelegateListener listener) {
		return new AccessibilityDelegateWrapper(listener);
	}

	public static boolean delegatePerformAccessibilityAction(Object delegate, View host, int action, Bundle args) {
		return ((View.AccessibilityDelegate) delegate).performAccessibilityAction(host, action, args);
	}

	public interface AccessibilityDelegateListener {
		Object getAccessibilityNodeProvider2(View host);

		void sendAccessibilityEvent(View host, int eventType);

		void onInitializeNodeInfo(View host, Object event);

		boolean performAccessibilityAction2(View host, int action, Bundle args);

		boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event);

		boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event);

		void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event);

		void onInitializeAccessibilityEvent(View host, AccessibilityEvent event);

		void onPopulateAccessibilityEvent(View host, AccessibilityEvent event);
	}
}
