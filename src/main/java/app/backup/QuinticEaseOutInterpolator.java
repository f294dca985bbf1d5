/*
 * Eases out with (t−1)^5+1: t=0→0, t=0.5→0.96875, t=1→1.
 */
package app.backup;

import android.view.animation.Interpolator;

final class QuinticEaseOutInterpolator implements Interpolator {

	@Override
	public final float getInterpolation(float t) {
		t -= 1.0f;
		return t * t * t * t * t + 1;
	}
}
