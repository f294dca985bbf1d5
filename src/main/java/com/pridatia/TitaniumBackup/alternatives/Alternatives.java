/*
 * Sets a tab's indicator from a View when TabSpec has a setIndicator(View) method, looked up by
 * reflection at run time, and otherwise falls back to the text label.
 */
package com.pridatia.TitaniumBackup.alternatives;

import android.view.View;
import android.widget.TabHost.TabSpec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// alternatives for things which cannot be done directly
public final class Alternatives {
	public static TabSpec TabSpec_setIndicator(TabSpec tabSpec, View view, CharSequence labelText) {
		Method method;
		try {
			method = TabSpec.class.getMethod("setIndicator", View.class);
		} catch (NoSuchMethodException e) {
			return tabSpec.setIndicator(labelText);
		}
		// The stack trace is printed here because the RuntimeException thrown next carries no
		// cause.
		try {
			return (TabSpec) method.invoke(tabSpec, view);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
	}
}
