package app.backup;

import android.content.Context;
import android.util.TypedValue;

public final class DensityUtils {
    /** Density-independent pixels to screen pixels. */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
