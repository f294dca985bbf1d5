/*
 * Wraps each View.AccessibilityDelegate callback in a static method that takes the delegate as an
 * untyped Object, casts it, and forwards the host, child and event arguments unchanged. A caller
 * gets a delegate from newAccessibilityDelegate or newAccessibilityDelegateBridge and passes that
 * object back into the forwarding methods; nothing is stored between calls. Any object passed as
 * delegate must be a View.AccessibilityDelegate, or the cast throws ClassCastException. The nested
 * listener interface declares one method per delegate callback and is what
 * newAccessibilityDelegateBridge hands to the AccessibilityBridge2 it builds.
 */
package app.backup;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

// Static wrappers around View.AccessibilityDelegate; delegates are passed around as plain objects.
class AccessibilityDelegateHelper {
  public static Object newAccessibilityDelegate() {
    return new View.AccessibilityDelegate();
  }

  /**
   * Returns the new AccessibilityBridge2 untyped; it can go to the forwarding methods below only
   * if it passes their cast to View.AccessibilityDelegate.
   */
  public static Object newAccessibilityDelegateBridge(
      AccessibilityDelegateHelper.AccessibilityDelegateListener listener) {
    return new AccessibilityBridge2(listener);
  }

  public static void sendAccessibilityEvent(Object delegate, View host,
      int eventType) {
    ((View.AccessibilityDelegate) delegate).sendAccessibilityEvent(host,
        eventType);
  }

  /**
   * info is cast to AccessibilityNodeInfo, so passing any other object as info throws
   * ClassCastException.
   */
  public static void onInitializeAccessibilityNodeInfo(Object delegate,
      View host, Object info) {
    ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityNodeInfo(
        host, (AccessibilityNodeInfo) info);
  }

  /**
   * The result comes straight from the delegate and reports whether population of the event is
   * complete.
   */
  public static boolean dispatchPopulateAccessibilityEvent(Object delegate,
      View host, AccessibilityEvent event) {
    return ((View.AccessibilityDelegate) delegate)
        .dispatchPopulateAccessibilityEvent(host, event);
  }

  /**
   * Returns the delegate's answer: true lets the child's event go on being sent, false stops it.
   */
  public static boolean onRequestSendAccessibilityEvent(Object delegate,
      ViewGroup host, View child, AccessibilityEvent event) {
    return ((View.AccessibilityDelegate) delegate)
        .onRequestSendAccessibilityEvent(host, child, event);
  }

  public static void onInitializeAccessibilityEvent(Object delegate, View host,
      AccessibilityEvent event) {
    ((View.AccessibilityDelegate) delegate).onInitializeAccessibilityEvent(
        host, event);
  }

  public static void onPopulateAccessibilityEvent(Object delegate, View host,
      AccessibilityEvent event) {
    ((View.AccessibilityDelegate) delegate).onPopulateAccessibilityEvent(host,
        event);
  }

  public static void sendAccessibilityEventUnchecked(Object delegate,
      View host, AccessibilityEvent event) {
    ((View.AccessibilityDelegate) delegate).sendAccessibilityEventUnchecked(
        host, event);
  }

  public static interface AccessibilityDelegateListener {
    public boolean dispatchPopulateAccessibilityEvent2(View paramView,
        AccessibilityEvent paramAccessibilityEvent);

    public void onInitializeAccessibilityEvent2(View paramView,
        AccessibilityEvent paramAccessibilityEvent);

    /**
     * Node info arrives as Object, matching the untyped info parameter of
     * onInitializeAccessibilityNodeInfo above.
     */
    public void onInitializeNodeInfo(View paramView, Object paramObject);

    public void onPopulateAccessibilityEvent2(View paramView,
        AccessibilityEvent paramAccessibilityEvent);

    public boolean onRequestSendAccessibilityEvent2(ViewGroup paramViewGroup,
        View paramView, AccessibilityEvent paramAccessibilityEvent);

    /**
     * Takes the event type as a plain int, like sendAccessibilityEvent, rather than an
     * AccessibilityEvent.
     */
    public void onSendAccessibilityEvent(View paramView, int paramInt);

    public void sendAccessibilityEventUnchecked2(View paramView,
        AccessibilityEvent paramAccessibilityEvent);
  }
}
