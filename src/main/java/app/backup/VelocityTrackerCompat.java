/*
 * Chooses an implementation once, in the static block, based on the SDK level. From API 11 it
 * reads the x velocity for the given pointer through VelocityCompat; below that it reads the
 * tracker's overall x velocity. getVelocity delegates to whichever was chosen.
 */
package app.backup;

import android.os.Build;
import android.view.VelocityTracker;

public class VelocityTrackerCompat {

	interface VelocityImpl {
		float getVelocity(VelocityTracker velocitytracker, int i);

	}

	static class HoneycombImpl implements VelocityImpl {
		@Override
		public float getVelocity(VelocityTracker velocitytracker, int i) {
			return VelocityCompat.getXVelocity(velocitytracker, i);
		}
	}

	static class BaseImpl implements VelocityImpl {
		@Override
		public float getVelocity(VelocityTracker velocitytracker, int i) {
			// The pointer index i is ignored on this path.
			return velocitytracker.getXVelocity();
		}
	}

	static VelocityImpl IMPL;

	public static float getVelocity(VelocityTracker velocitytracker, int i) {
		return IMPL.getVelocity(velocitytracker, i);
	}

	static {
		if (Build.VERSION.SDK_INT >= 11) {
			IMPL = new HoneycombImpl();
		} else {
			IMPL = new BaseImpl();
		}
	}
}
