package app.backup;

import android.os.Build;
import android.view.ViewConfiguration;

public class ViewConfigurationCompat {
	static ViewConfigImpl impl;

	static {
		// Chosen once at class load. API level 11 and up goes through ViewConfigNative, older
		// levels read the configuration directly. Both return the touch slop in pixels.
		if (Build.VERSION.SDK_INT >= 11) {
			impl = new ViewConfigImplHoneycomb();
		} else {
			impl = new ViewConfigImplBase();
		}
	}

	/**
	 * Gets the touch slop for a particular ViewConfiguration.
	 * 
	 * @param config
	 *            the instance of <code>ViewConfiguration</code>
	 * 
	 * @return the touch slop in pixels
	 */
	public static int getScaledTouchSlop(ViewConfiguration config) {
		return impl.getScaledTouchSlop(config);
	}

	interface ViewConfigImpl {
		int getScaledTouchSlop(ViewConfiguration config);
	}

	static class ViewConfigImplBase implements ViewConfigImpl {
		@Override
		public int getScaledTouchSlop(ViewConfiguration config) {
			return config.getScaledTouchSlop();
		}
	}

	static class ViewConfigImplHoneycomb implements ViewConfigImpl {
		@Override
		public int getScaledTouchSlop(ViewConfiguration config) {
			return ViewConfigNative.getScaledTouchSlop(config);
		}
	}

}
