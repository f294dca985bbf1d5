/*
 * Measures a LinearLayout as a square: a subclass picks, through isWidthMatchesHeight, whether the
 * offered height or width becomes the side, and both dimensions are then passed to LinearLayout as
 * EXACTLY.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class SquareLayout extends LinearLayout {

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int unsuitableWidthMeasureSpec, final int unsuitableHeightMeasureSpec) {

        final int suitableWidth = MeasureSpec.getSize(unsuitableWidthMeasureSpec);
        final int suitableHeight = MeasureSpec.getSize(unsuitableHeightMeasureSpec);

        final int squareDimension;
        // With specs offering 300 wide and 200 high, true yields 200x200 and false yields 300x300;
        // the spec modes are ignored.
        if (isWidthMatchesHeight()) {
            squareDimension = suitableHeight;
        } else {
            squareDimension = suitableWidth;
        }

        final int squareWidthMeasureSpec = MeasureSpec.makeMeasureSpec(squareDimension, MeasureSpec.EXACTLY);
        final int squareHeightMeasureSpec = MeasureSpec.makeMeasureSpec(squareDimension, MeasureSpec.EXACTLY);

        super.onMeasure(squareWidthMeasureSpec, squareHeightMeasureSpec);
    }

    abstract boolean isWidthMatchesHeight();
}
