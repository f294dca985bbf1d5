/*
 * ViewGroup that places visible children left to right and starts a new row when the next child
 * would not fit in the available width. onMeasure measures every child, groups the children into
 * RowMeasure rows and stores those rows. onLayout then walks the same visible children, repeats
 * the wrap test and centers each child vertically within its row's height. Layout therefore
 * depends on a measure pass having stored at least one row first. Children with GONE visibility
 * take no space.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A linear layout that wraps to multiple rows.
 * 
 */
public class RowLayout extends ViewGroup {
	final int horizontalSpacing;
	private final int verticalSpacing;
	private List rows = Collections.emptyList();

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalSpacing = 0;
		verticalSpacing = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Padding is removed first, so children and rows are fitted into the content area only.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();

		// Step 1. Measure children
		final List rows = new ArrayList();
		RowMeasure row = new RowMeasure(this, widthSize, widthMode);
		rows.add(row);
		for (View child : (List<View>) getVisibleChildren()) {
			LayoutParams lp = child.getLayoutParams();
			int childWidthMeasureSpec = makeChildSpec(lp.width, widthSize, widthMode);
			int childHeightMeasureSpec = makeChildSpec(lp.height, heightSize, heightMode);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

			// Wrap to a new line if needed
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			if (row.wouldOverflow(childWidth)) {
				row = new RowMeasure(this, widthSize, widthMode);
				rows.add(row);
			}
			row.add(childWidth, childHeight);
		}

		// Step 2. Measure rows
		for (int i = 0; i < rows.size(); i++) {
			final RowMeasure current = (RowMeasure) rows.get(i);
			height += current.getHeight();
			if (i < rows.size() - 1) {
				height += verticalSpacing;
			}
			width = Math.max(width, current.getWidth());
		}

		// Step 3. Calculate our size
		if (widthMode == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			width = width + getHorizontalPadding();
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = height + getVerticalPadding();
		}

		setMeasuredDimension(width, height);
		this.rows = Collections.unmodifiableList(rows);
	}

	private static int makeChildSpec(
			final int layoutParam,
			final int size,
			final int mode) {
		
		int result;
		// FILL_PARENT gets exactly the content size, and WRAP_CONTENT gets it as an upper bound
		// unless the parent is unspecified. A fixed value such as 48 gets EXACTLY 48.
		if (layoutParam == LayoutParams.FILL_PARENT) {
			result = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} else if (layoutParam == LayoutParams.WRAP_CONTENT) {
			// At most the given size
			final int nextMode = mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
			result = MeasureSpec.makeMeasureSpec(size, nextMode);
		} else {
			result = MeasureSpec.makeMeasureSpec(layoutParam, MeasureSpec.EXACTLY);
		}
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int myWidth = getMeasuredWidth() - getPaddingRight();
		int rowX = getPaddingLeft();
		int rowY = getPaddingTop();

		final Iterator rowIterator = rows.iterator();
		// Takes the first row stored by onMeasure; with the empty initial list, next() would throw
		// NoSuchElementException.
		RowMeasure currentRow = (RowMeasure) rowIterator.next();

		for (final View child : (List<View>) getVisibleChildren()) {
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();

			// Same wrap rule as in measuring. With a measured width of 300 and padding 10 on each
			// side the limit is 290, so two 150-wide children cannot share a row: the first is
			// placed at x 10, and the second wraps because 160 + 150 > 290.
			if (rowX + childWidth > myWidth) {
				rowX = getPaddingLeft();
				rowY += currentRow.height + verticalSpacing;

				if (rowIterator.hasNext()) {
					currentRow = (RowMeasure) rowIterator.next();
				}
			}

			// Centers each child vertically in its row, e.g. a 20-high child in a 40-high row sits
			// 10 below the row top.
			final int childY = rowY + (currentRow.height - childHeight) / 2;
			child.layout(rowX, childY, rowX + childWidth, childY + childHeight);

			rowX += childWidth + horizontalSpacing;
		}
	}

	private List getVisibleChildren() {
		final List result = new ArrayList();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				result.add(child);
			}
		}
		return result;
	}

	private int getVerticalPadding() {
		return getPaddingTop() + getPaddingBottom();
	}

	private int getHorizontalPadding() {
		return getPaddingLeft() + getPaddingRight();
	}
}
