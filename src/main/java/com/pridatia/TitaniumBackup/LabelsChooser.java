/*
 * Shows a dialog with one checkbox row per label from the supplied vector, each with a colored
 * swatch, and writes every toggle straight back into that label's isChecked field. The vector is
 * shared with the caller, so there is no separate copy of the selection. When the save button is
 * pressed, the caller's onSave callback runs and can read the updated flags, and then the dialog
 * closes.
 */
package com.pridatia.TitaniumBackup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.view.ColoredRectView;

import java.util.Vector;

final public class LabelsChooser extends Dialog {

	// ====================================================================================================
	//                                     Fields
	// ====================================================================================================

	private final Vector<MyFilterDialog.id_label> listOfLabels;
	private final String            dialogTitle;
	private final String            saveButtonLabel;
	private final Runnable          onSave;
	private final Context           context;

	// ====================================================================================================
	//                                     Constructor
	// ====================================================================================================

	public LabelsChooser(Vector<MyFilterDialog.id_label> listOfLabels, String dialogTitleText, String saveButtonText, Runnable onSave, Context context) {
		super(context);
		this.listOfLabels   = listOfLabels;
		this.dialogTitle    = dialogTitleText;
		this.saveButtonLabel  = saveButtonText;
		this.onSave         = onSave;
		this.context        = context;
	}

	// ====================================================================================================
	//                                     Main
	// ====================================================================================================

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(this.dialogTitle);
		setContentView(R.layout.assign_labels_to_package);

		final ListView listView = (ListView) findViewById(R.id.listView_labels);

		final ArrayAdapter<MyFilterDialog.id_label> theAdapter = new MyArrayAdapter<MyFilterDialog.id_label>(this.context, R.layout.filterdialog_row, this.listOfLabels) {
			@Override
			public View myGetView(final int position, final View v, final ViewGroup parent) {
				// Binds one row: hides the edit button, paints the label color and wires the
				// checkbox to the item at this position.
				final MyFilterDialog.id_label item                = getItem(position);
				final CheckBox         checkBox                   = (CheckBox) v.findViewById(R.id.filter_label);
				final View             labelEditButton            = v.findViewById(R.id.button_label_edit);
				final ColoredRectView  customCategoryColorView    = (ColoredRectView) v.findViewById(R.id.customCategoryColorView);
				//
				labelEditButton.setVisibility(View.GONE);
				// Forces the alpha byte to fully opaque, so a stored color such as 0x3366CC is
				// drawn as 0xFF3366CC rather than as transparent.
				customCategoryColorView.setColor(item.color | (0xff << 24));
				//
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(item.isChecked);
				checkBox.setText(   item.label);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						item.isChecked = isChecked;
					}
				});
				//
				return v;
			}
		};
		listView.setAdapter(theAdapter);

		final Button saveButton = (Button) findViewById(R.id.button_save_label_assignments);
		saveButton.setText(this.saveButtonLabel);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				// The callback runs before dismiss, while the flags still hold the user's choices.
				LabelsChooser.this.onSave.run();
				LabelsChooser.this.dismiss();
			}
		});
	}
}
