/*
 * Carries a label, a colour and a strike-through choice, then applies that choice to a TextView's
 * current paint flags.
 */
package com.pridatia.TitaniumBackup.data;

import android.graphics.Paint;
import android.widget.TextView;

public final class MyAppDisplayInfo {
	
	public final String theLabel;
	public final int theColor;
	
	public MyAppDisplayInfo(final String _label, final int _color, final boolean _strikeThru) {
		theLabel = _label;
		theColor = _color;
		hasStrikeThru = _strikeThru;
	}
	
	private final boolean hasStrikeThru;
	/**
	 * Keeps every flag the view already has and only sets or clears the strike-through bit, so
	 * existing strike-through is removed when hasStrikeThru is false.
	 */
	public int getPaintFlags(final TextView tt) {
		final int flgAntiAlias = tt.getPaintFlags();
		if (hasStrikeThru) {
			return (flgAntiAlias | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			return (flgAntiAlias & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}
	}
	
}
