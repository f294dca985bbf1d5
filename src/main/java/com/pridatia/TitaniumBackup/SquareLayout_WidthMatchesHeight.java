/*
 * Square LinearLayout whose side is the height offered by the parent, so the width is forced to
 * match it.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.util.AttributeSet;

public final class SquareLayout_WidthMatchesHeight extends SquareLayout {

    public SquareLayout_WidthMatchesHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final boolean isWidthMatchesHeight() {
        return true;
    }
}
