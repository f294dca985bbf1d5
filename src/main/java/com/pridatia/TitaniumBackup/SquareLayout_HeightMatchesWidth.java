/*
 * Square LinearLayout whose side is the width offered by the parent, so the height is forced to
 * match it.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.util.AttributeSet;

public final class SquareLayout_HeightMatchesWidth extends SquareLayout {

    public SquareLayout_HeightMatchesWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final boolean isWidthMatchesHeight() {
        return false;
    }
}
