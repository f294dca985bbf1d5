package app.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

/**
 * Wraps the platform edge effect from API level 14. Older devices get a base that draws nothing.
 */
public class EdgeEffectCompat {

  interface EdgeEffectImpl {
    Object createEdgeEffect(Context context);
    void setEdgeSize(Object edgeEffect, int w, int h);
    boolean isEdgeFinished(Object edgeEffect);
    boolean onEdgePull(Object edgeEffect, float deltaDistance);
    boolean drawEdge(Object edgeEffect, Canvas canvas);
    void onEdgeRelease(Object edgeEffect);
    boolean isEdgeAnimating(Object edgeEffect);
  }

  static class EdgeEffectImplBase implements EdgeEffectImpl {
    @Override
    public Object createEdgeEffect(Context context) {
      // The base has no edge effect object. Every base method ignores its argument, so this null
      // is never used.
      return null;
    }

    @Override
    public void setEdgeSize(Object edgeEffect, int w, int h) {
      // no-op
    }

    @Override
    public boolean isEdgeFinished(Object edgeEffect) {
      // Reports finished and not animating, so a caller polling these finds nothing left to draw.
      return true;
    }

    @Override
    public boolean onEdgePull(Object edgeEffect, float deltaDistance) {
      return false;
    }

    @Override
    public boolean drawEdge(Object edgeEffect, Canvas canvas) {
      return false;
    }

    @Override
    public void onEdgeRelease(Object edgeEffect) {
      // no-op
    }

    @Override
    public boolean isEdgeAnimating(Object edgeEffect) {
      return false;
    }
  }

  static class EdgeEffectImplIcs implements EdgeEffectImpl {
    @Override
    public Object createEdgeEffect(Context context) {
      // The Object created here is what every later call receives. It must be passed back to the
      // same impl.
      return EdgeEffectNative.createEdgeEffect(context);
    }

    @Override
    public void setEdgeSize(Object edgeEffect, int w, int h) {
      EdgeEffectNative.setEdgeSize(edgeEffect, w, h);
    }

    @Override
    public boolean isEdgeFinished(Object edgeEffect) {
      return EdgeEffectNative.isEdgeFinished(edgeEffect);
    }

    @Override
    public boolean onEdgePull(Object edgeEffect, float deltaDistance) {
      return EdgeEffectNative.onEdgePull(edgeEffect, deltaDistance);
    }

    @Override
    public boolean drawEdge(Object edgeEffect, Canvas canvas) {
      return EdgeEffectNative.drawEdge(edgeEffect, canvas);
    }

    @Override
    public void onEdgeRelease(Object edgeEffect) {
      EdgeEffectNative.onEdgeRelease(edgeEffect);
    }

    @Override
    public boolean isEdgeAnimating(Object edgeEffect) {
      return EdgeEffectNative.isEdgeAnimating(edgeEffect);
    }
  }

  /**
   * Set once in the constructor. It is null before API level 14.
   */
  private Object edgeEffect;
  private static EdgeEffectImpl impl;

  static {
    // Chosen once at class load and shared by every instance.
    if (Build.VERSION.SDK_INT >= 14) {
      impl = new EdgeEffectImplIcs();
    } else {
      impl = new EdgeEffectImplBase();
    }
  }

  /**
   * Creates the platform edge effect, or none before API level 14.
   *
   * @param context Context passed to the edge effect
   */
  public EdgeEffectCompat(Context context) {
    edgeEffect = impl.createEdgeEffect(context);
  }

  /**
   * Set the size of this edge effect in pixels.
   *
   * @param width Effect width in pixels
   * @param height Effect height in pixels
   */
  public void setSize(int width, int height) {
    impl.setEdgeSize(edgeEffect, width, height);
  }

  /**
   * Reports if this edge effect is finished; always true before API level 14.
   */
  public boolean isFinished() {
    return impl.isEdgeFinished(edgeEffect);
  }

  /**
   * Passes a pull of the given distance on to the edge effect.
   *
   * @param deltaDistance Change in distance since the last call
   * @return the edge effect's result; false before API level 14
   */
  public boolean onPull(float deltaDistance) {
    return impl.onEdgePull(edgeEffect, deltaDistance);
  }

  /**
   * Draws the edge effect into the provided canvas.
   *
   * @param canvas Canvas to draw into
   * @return the edge effect's result; false before API level 14
   */
  public boolean draw(Canvas canvas) {
    return impl.drawEdge(edgeEffect, canvas);
  }

  /**
   * Passes a release on to the edge effect.
   */
  public void onRelease() {
    impl.onEdgeRelease(edgeEffect);
  }

  /**
   * Always false before API level 14.
   */
  public boolean isAnimating() {
    return impl.isEdgeAnimating(edgeEffect);
  }
}
