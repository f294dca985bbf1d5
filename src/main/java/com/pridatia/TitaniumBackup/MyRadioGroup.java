/*
 * Radio group, built on the wrapping RowLayout so its buttons flow across rows, that tracks one
 * checked RadioButton id. The id is recorded as children are added and re-applied once inflation
 * finishes. Every change goes through setCheckedId, so the registered CheckedChangeListener is
 * told about it. ignoreCheckChanges is raised around each programmatic setChecked call. The group
 * keeps its own hierarchy listener installed and forwards to any listener the caller sets.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public final class MyRadioGroup extends RowLayout {
	int checkedId = View.NO_ID;
	boolean ignoreCheckChanges = false;
	CompoundButton.OnCheckedChangeListener checkChangeListener = new RadioCheckChangeListener(this);
	private CheckedChangeListener checkedListener;
	private PassThroughHierarchyListener hierarchyListener = new PassThroughHierarchyListener(this);

	// ############################################################################
	// ViewGroup interface
	// ############################################################################

	@Override
	protected final ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MyRadioGroupLayoutParams();
	}

	@Override
	public final LayoutParams generateLayoutParams(final AttributeSet attrs) {
		return new MyRadioGroupLayoutParams(getContext(), attrs);
	}

	// ############################################################################
	// View interface
	// ############################################################################

	public MyRadioGroup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		super.setOnHierarchyChangeListener(this.hierarchyListener);
	}

	@Override
	public final void setOnHierarchyChangeListener(final OnHierarchyChangeListener listener) {
		// The caller's listener becomes the delegate of the pass-through listener installed in the
		// constructor, so the group's own listener is never replaced.
		this.hierarchyListener.delegate = listener;
	}

	/**
	 * Re-applies the checked state recorded while the children were added.
	 */
	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();

		// If several inflated buttons were marked checked, addView has already left only the last
		// one recorded here.
		final int newCheckedId = this.checkedId;
		if (newCheckedId != View.NO_ID) {
			this.ignoreCheckChanges = true;
			setButtonChecked(newCheckedId, true);
			this.ignoreCheckChanges = false;
			setCheckedId(newCheckedId);
		}
	}

	@Override
	public final void addView(
			final View child,
			final int index,
			final ViewGroup.LayoutParams params) {
		
		if (child instanceof RadioButton) {
			final RadioButton button = (RadioButton) child;
			if (button.isChecked()) {
				this.ignoreCheckChanges = true;
				// A newly added checked button wins and the previously checked one, found by id,
				// is unchecked. For example, adding checked button B after checked A leaves only B
				// checked and checkedId set to B's id.
				final int oldCheckedId = this.checkedId;
				if (oldCheckedId != View.NO_ID) {
					setButtonChecked(oldCheckedId, false);
				}
				this.ignoreCheckChanges = false;
				final int newCheckedId = button.getId();
				setCheckedId(newCheckedId);
			}
		}

		super.addView(child, index, params);
	}

	// ############################################################################
	// RadioGroup interface
	// ############################################################################
	
	private void setCheckedId(int newCheckedId) {
		this.checkedId = newCheckedId;
		
		if (this.checkedListener != null) {
			this.checkedListener.onCheckedChanged(this);
		}
	}

	final void setButtonChecked(
			final int radioButtonId,
			final boolean newValue) {
		
		// An id that is missing, or that belongs to a view other than a RadioButton, is ignored
		// silently.
		final View view = findViewById(radioButtonId);
		if (view != null && (view instanceof RadioButton)) {
			((RadioButton) view).setChecked(newValue);
		}
	}
	
	public final int getCheckedId() {
		return this.checkedId;
	}

	public final void setCheckedListener(CheckedChangeListener asdf) {
		this.checkedListener = asdf;
	}

	// ############################################################################
	// RadioGroup class interface
	// ############################################################################

	@Override
	protected final boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only MyRadioGroupLayoutParams pass, the type produced by both generateLayoutParams
		// overrides.
		return p instanceof MyRadioGroupLayoutParams;
	}
}
