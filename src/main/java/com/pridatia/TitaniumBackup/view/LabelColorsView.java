/*
 * Draws a vertical column of opaque squares, one for each label that TBLabels returns for the
 * package set through setAppInfo, centred within the view's height.
 */
package com.pridatia.TitaniumBackup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pridatia.TitaniumBackup.MyFilterDialog;
import com.pridatia.TitaniumBackup.TBLabels;
import com.pridatia.TitaniumBackup.data.MyAppInfo;

import java.util.ArrayList;

/**
 * This view just draws little squares with colors based on the labels assigned to the app.
 */
public final class LabelColorsView extends View
{
	private String packageName;


	public LabelColorsView(final Context context,
	                       final AttributeSet attrs)
	{
		super(context, attrs);
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		// Labels are looked up again on every draw, for the package last passed to setAppInfo.
		final ArrayList<MyFilterDialog.id_label> labels = TBLabels.getLabelsForPackage(
				packageName,
				getContext());

		final Paint paint = new Paint();
		final int squareSize = getWidth(); // Ensure it's square.
		final int squarePitch = squareSize + 4;
		final int nbrSquares = labels.size();
		// Centres the stack, which is n squares with a 4-pixel gap between each pair: width 10, 3
		// labels and height 60 give a pitch of 14, a stack of 38 and a firstY of 11, so the
		// squares start at 11, 25 and 39.
		final int firstY = (getHeight() - (nbrSquares * squarePitch - 4)) / 2;
		for(int idx = 0; idx < labels.size(); ++idx)
		{
			// Forces the alpha to full, so a label color stored without alpha still shows.
			paint.setColor(labels.get(idx).color | 0xFF000000); // Opaque.
			final int y = firstY + idx * squarePitch;
			canvas.drawRect(0, y, getWidth(), y + squareSize, paint);
		}
	}


	public void setAppInfo(MyAppInfo appInfo)
	{
		this.packageName = appInfo.packageName;
	}
}
