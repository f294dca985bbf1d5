/*
 * Forwards each platform accessibility-delegate callback to the held DelegateCompat with the same
 * arguments and return value. Only the node-info callback changes its input: the raw info object
 * is wrapped in a CompatInfoWrapper before it reaches the delegate. No call order is imposed here;
 * each method is a single pass-through.
 */
package app.backup;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

class AccessibilityBridge implements DelegateIcs.AccessibilityDelegateListener
{
	final DelegateCompat.DelegateListener listener;
	/**
	 * Receives every forwarded callback, so the delegate's behaviour decides the results returned
	 * to the platform.
	 */
	final DelegateCompat delegate;

	AccessibilityBridge(DelegateCompat.DelegateListener listener, DelegateCompat delegate)
	{
		this.listener = listener;
		this.delegate = delegate;
	}

	@Override
	public void onSendAccessibilityEvent(View host, int eventType)
	{
		this.delegate.onSendAccessibilityEvent(host, eventType);
	}

	@Override
	public void onInitializeNodeInfo(View host, Object info)
	{
		// The wrapper is created fresh on every call, so the delegate sees a new CompatInfoWrapper
		// each time even for the same info object.
		this.delegate.onInitializeNodeInfo(host, new CompatInfoWrapper(info));
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event)
	{
		return this.delegate.dispatchPopulateAccessibilityEvent(host, event);
	}

	@Override
	public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
	{
		return this.delegate.onRequestSendAccessibilityEvent(host, child, event);
	}

	@Override
	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
	{
		this.delegate.onInitializeAccessibilityEvent(host, event);
	}

	@Override
	public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
	{
		this.delegate.onPopulateAccessibilityEvent(host, event);
	}

	@Override
	public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event)
	{
		this.delegate.sendAccessibilityEventUnchecked(host, event);
	}
}
