/*
 * Draws a horizontal bar chart of per-app storage, one row per app that has size info, in the
 * reverse of the ordering of SizeKey built from the selected size and package name. loadRows fills
 * the rows map from MainActivity's app list, once in the constructor and again on every
 * setSizeMode call, which then invalidates the view. onMeasure makes the view exactly tall enough
 * for all rows. onDraw scales every bar against the largest totalSize, paints only rows that touch
 * the clip, and splits each bar into app, data-without-cache and cache segments.
 */
package com.pridatia.TitaniumBackup.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.device.AppInfo;
import com.pridatia.TitaniumBackup.util.SizeFormatter;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public final class ChartView extends View {
	private SizeMode sizeMode = SizeMode.BY_SIZE_APP_PLUS_DATA_PLUS_CACHE;
	private final float density;
	
	private final float barHeight;
	private final float gap;
	/**
	 * A bar plus one gap above and below, so at density 2 the bar is 24 px, the gap 6 px and the
	 * row 36 px.
	 */
	private final float rowHeight;
	
	/**
	 * Maps SizeKey to AppInfo; putting an equal key replaces the earlier app.
	 */
	private final SortedMap rows;
	private final Paint paint = new Paint();
	
	public ChartView(Context context, AttributeSet attributes) {
		super(context, attributes);
		this.density = this.getResources().getDisplayMetrics().density;
		this.barHeight = 12.0f * this.density;
		this.gap = 3.0f * this.density;
		this.rowHeight = this.barHeight + 2.0f * this.gap;
		this.paint.setAntiAlias(true);
		this.rows = new TreeMap(Collections.reverseOrder());
		this.loadRows(MainActivity.getAppList());
	}
	
	private void loadRows(Vector appList) {
		// Clearing first makes a mode change replace the rows rather than add to them.
		this.rows.clear();
		for (Iterator i = appList.iterator(); i.hasNext();) {
			AppInfo next = (AppInfo) i.next();
			// Apps without size info are left out of both the chart and the measured height.
			if (!next.hasSizeInfo()) {
				continue;
			}
			
			final SizeKey rowKey = new SizeKey(this.sizeOf(next), next.packageName);
			this.rows.put(rowKey, next);
		}
	}
	
	private long sizeOf(AppInfo app) {
		long appSize = -1;
		switch (this.sizeMode) {
		case BY_SIZE_APP_PLUS_DATA_PLUS_CACHE: {
			appSize = app.sizes.totalSize;
			break;
		}
		
		case BY_SIZE_APP: {
			appSize = app.sizes.appSize;
			break;
		}
		
		case BY_SIZE_DATA_PLUS_CACHE: {
			appSize = app.sizes.dataSize;
			break;
		}
		
		case BY_SIZE_CACHE: {
			appSize = app.sizes.cacheSize;
			break;
		}
		
		default:
			// Reached only if a SizeMode constant is not handled above.
			throw new RuntimeException();
		}
		
		return appSize;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		Rect dirtyRect = canvas.getClipBounds();
		final int minY = dirtyRect.top;
		final int maxY = dirtyRect.bottom;
		
		final int width = getWidth();
		getHeight();
		final float barWidthPixels = (float) width * 0.6f;
		
		long maxDataSize = 0;
		for (Iterator i = this.rows.values().iterator(); i.hasNext();) {
			final AppInfo app = (AppInfo) i.next();
			maxDataSize = Math.max(maxDataSize, app.sizes.totalSize);
		}
		
		// Scale comes from totalSize whatever the mode, so bar lengths stay comparable between
		// modes; e.g. width 500 gives 300 px of bar, and a 150 MB maximum gives 2 px per MB.
		final float pixelsPerByte = barWidthPixels / (float) maxDataSize;
		
		int rowIndex = 0;
		for (Iterator i = this.rows.values().iterator(); i.hasNext(); rowIndex++) {
			final AppInfo app = (AppInfo) i.next();
			
			final long appSize = app.sizes.appSize;
			final long justDataWithoutCacheSize = app.sizes.dataSize - app.sizes.cacheSize;
			final long cacheSize = app.sizes.cacheSize;

			// Bars start at 40% of the width; the left part holds the text label.
			final float barStartX = (float) width - barWidthPixels;
			final float x1 = barStartX + (float) appSize * pixelsPerByte;
			final float x2 = x1 + (float) justDataWithoutCacheSize * pixelsPerByte;
			final float x3 = x2 + (float) cacheSize * pixelsPerByte;
			
			final float rowY1 = (float) rowIndex * this.rowHeight + this.gap;
			final float rowY2 = rowY1 + this.barHeight;

			// Skip rows outside the area being redrawn.
			if (rowY2 < minY || rowY1 > maxY) {
				continue;
			}
			
			this.paint.setTextSize(10.0f * this.density);
			
			// Paint the background.
			final int backgroundColor = ((rowIndex & 1) == 0 ? 0xff000000 : 0xff262626);
			this.paint.setColor(backgroundColor);
			canvas.drawRect(0, rowY1, barStartX, rowY2, this.paint);

			// Paint the label.
			final String label = SizeFormatter.format(this.sizeOf(app), false) + " \u2022 " + app.name;
			this.paint.setTextAlign(Paint.Align.LEFT);
			// Grey marks apps that are not installed, red installed system apps, white the rest.
			this.paint.setColor(app.isInstalled() ? (app.isSystemApp() ? 0xFFff0000 : 0xffffFFff) : 0xff888888);
			// A NaN end draws the label at the left edge without checking whether it fits.
			drawCenteredText(label, 0, Float.NaN, rowY1, rowY2, this.paint, canvas);

			// Paint the bars.
			this.paint.setColor(0xff800000); canvas.drawRect(barStartX, rowY1, x1, rowY2, this.paint);
			this.paint.setColor(0xff008000); canvas.drawRect(x1, rowY1, x2, rowY2, this.paint);
			this.paint.setColor(0xff808080); canvas.drawRect(x2, rowY1, x3, rowY2, this.paint);
			
			// Covers the rest of the row after the bar with the row background.
			this.paint.setColor(backgroundColor); canvas.drawRect(x3, rowY1, width, rowY2, this.paint);
			
			// Paint the labels.
			this.paint.setTextAlign(Paint.Align.CENTER);
			this.paint.setColor(0xffffffff);
			// Each segment's size is printed only if its text fits inside that segment.
			drawCenteredText(SizeFormatter.format(appSize, true), barStartX, x1, rowY1, rowY2, this.paint, canvas);
			drawCenteredText(SizeFormatter.format(justDataWithoutCacheSize, true), x1, x2, rowY1, rowY2, this.paint, canvas);
			drawCenteredText(SizeFormatter.format(cacheSize, true), x2, x3, rowY1, rowY2, this.paint, canvas);
		}
	}
	
	/**
	 * Draws the text vertically centered in the row; with a finite endX it is drawn only if it fits between startX and endX.
	 */
	private static void drawCenteredText(String text, float startX, float endX, float startY, float endY, Paint paint, Canvas context) {
		final Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		
		if (Float.isNaN(endX) || bounds.width() <= (endX - startX)) {
			// Text bounds are relative to the baseline, so subtracting centerY centres the glyphs;
			// e.g. a row from 6 to 30 with bounds from -10 to 0 puts the baseline at 18 - (-5) =
			// 23.
			context.drawText(text, Float.isNaN(endX) ? startX : (startX + endX) / 2.0f, (startY + (endY - startY) / 2.0f) - bounds.centerY(), paint);
		}
	}
	
	@Override
	protected final void onMeasure(int widthSpec, int heightSpec) {
		// Height is the row count times rowHeight, rounded up; e.g. 10 rows of 36 px give 360.
		setMeasuredDimension(View.MeasureSpec.getSize(widthSpec),
				(int) Math.ceil(this.rowHeight * (float) this.rows.size()));
	}

	public final void setSizeMode(SizeMode sizeMode) {
		this.sizeMode = sizeMode;
		// Keys depend on the mode, so the rows are rebuilt before the redraw.
		this.loadRows(MainActivity.getAppList());
		invalidate();
	}
}
