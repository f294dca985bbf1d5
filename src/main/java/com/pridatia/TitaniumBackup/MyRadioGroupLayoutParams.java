/*
 * Layout params for MyRadioGroup children. They behave like LinearLayout params, default to
 * WRAP_CONTENT in both directions and let XML omit the size attributes.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyRadioGroupLayoutParams extends LinearLayout.LayoutParams {
	public MyRadioGroupLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRadioGroupLayoutParams() {
		super(WRAP_CONTENT, WRAP_CONTENT);
	}

	@Override
	protected void setBaseAttributes(
			final TypedArray attributes,
            final int widthAttribute,
            final int heightAttribute) {

		// A missing layout_width or layout_height becomes WRAP_CONTENT instead of being required;
		// each dimension falls back on its own.
		if (attributes.hasValue(widthAttribute)) {
			this.width = attributes.getLayoutDimension(widthAttribute, "layout_width");
		} else {
			this.width = WRAP_CONTENT;
		}
		if (attributes.hasValue(heightAttribute)) {
			this.height = attributes.getLayoutDimension(heightAttribute, "layout_height");
		} else {
			this.height = WRAP_CONTENT;
		}
	}
}
