/*
 * Reads pointer data from a MotionEvent behind one static API, with the implementation picked once
 * by SDK level. From level 5 the calls go to MotionEventNative, which can see several pointers.
 * Below that, the base implementation allows only pointer index 0 and pointer id 0.
 * getActionMasked decodes the action word itself and does not depend on the chosen implementation.
 */
package app.backup;

import android.os.Build;
import android.view.MotionEvent;

public class MotionEventCompat {
	interface MotionEventImpl {
		int getPointerId(MotionEvent event, int pointerIndex);

		/**
		 * Returns the index of the pointer with the given id.
		 */
		int findPointerIndex(MotionEvent event, int pointerId);

		/**
		 * Returns the x coordinate of the pointer at the given index in the
		 * MotionEvent.
		 */
		float getPointerX(MotionEvent event, int pointerIndex);
		float getPointerY(MotionEvent event, int pointerIndex);
	}

	static class MotionEventImplBase implements MotionEventImpl {

		@Override
		public int getPointerId(MotionEvent event, int pointerIndex) {
			// Index 0 maps to id 0, and any other index gets -1 instead of an exception.
			return (pointerIndex == 0) ? 0 : -1;
		}

		@Override
		public int findPointerIndex(MotionEvent event, int pointerId) {
			// Only id 0 can exist here, so any other id throws rather than returning a made-up
			// index.
			if (pointerId != 0) {
				throw new IndexOutOfBoundsException("Pre-Eclair does not "
						+ "support multiple pointers");
			}
			return 0;
		}

		@Override
		public float getPointerX(MotionEvent event, int pointerIndex) {
			// getX reads the single pointer, so asking for any other index is rejected.
			if (pointerIndex != 0) {
				throw new IndexOutOfBoundsException("Pre-Eclair does not "
						+ "support multiple pointers");
			}
			return event.getX();
		}

		@Override
		public float getPointerY(MotionEvent event, int pointerIndex) {
			if (pointerIndex != 0) {
				throw new IndexOutOfBoundsException("Pre-Eclair does not "
						+ "support multiple pointers");
			}
			return event.getY();
		}
	}

	static class MotionEventImplEclair implements MotionEventImpl {
		@Override
		public int getPointerId(MotionEvent event, int pointerIndex) {
			return MotionEventNative.getPointerId(event, pointerIndex);
		}

		@Override
		public int findPointerIndex(MotionEvent event, int pointerId) {
			return MotionEventNative.findPointerIndex(event, pointerId);
		}

		@Override
		public float getPointerX(MotionEvent event, int pointerIndex) {
			return MotionEventNative.getX(event, pointerIndex);
		}

		@Override
		public float getPointerY(MotionEvent event, int pointerIndex) {
			return MotionEventNative.getY(event, pointerIndex);
		}
	}

	/**
	 * Set once when the class loads and shared by every static call below.
	 */
	static MotionEventImpl impl;

	static {
		// Level 5 is the first level the MotionEventNative path is used for.
		if (Build.VERSION.SDK_INT >= 5) {
			impl = new MotionEventImplEclair();
		} else {
			impl = new MotionEventImplBase();
		}
	}

	/**
	 * Returns bits 8 to 15 of {@link MotionEvent#getAction()}, i.e. the
	 * pointer index encoded in the action.
	 */
	public static int getActionMasked(MotionEvent event) {
		// For example, action 0x0105 shifts to 0x01 and masks to 1, while action 0x0006 gives 0.
		return (event.getAction() >> 8) & 255;
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return impl.getPointerId(event, pointerIndex);
	}

	public static int findPointerIndex(MotionEvent event, int pointerId) {
		return impl.findPointerIndex(event, pointerId);
	}

	public static float getPointerX(MotionEvent event, int pointerIndex) {
		return impl.getPointerX(event, pointerIndex);
	}

	public static float getPointerY(MotionEvent event, int pointerIndex) {
		return impl.getPointerY(event, pointerIndex);
	}
}
