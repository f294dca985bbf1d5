/*
 * Custom view that paints its full bounds with the one color given to setColor.
 */
package com.pridatia.TitaniumBackup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills its whole area with a single color.
 */
public final class ColoredRectView extends View
{
	/**
	 * Holds 0 until setColor is called; setColor does not call invalidate, so a new color appears
	 * at the next redraw.
	 */
	private int color;

	public ColoredRectView(final Context context,
	                       final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	public void setColor(int color)
	{
		this.color = color;
	}
}
