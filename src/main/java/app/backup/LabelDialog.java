/*
 * Dialog for creating or editing one label. It shows the label's name, loads the set of package
 * names linked to it, and connects five buttons to listeners that all receive this dialog. The
 * pick, apply and save listeners get the same HashSet instance, so package choices made through
 * one are seen by the others. Whether the label is new chooses the title and the text of the
 * delete button. showExtras decides whether the colour and apply buttons appear.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashSet;

final class LabelDialog extends Dialog
{
  final Context context;
  int count;
  final InflatingArrayAdapter ourRunnable;

  final BackupItem label;
  final Runnable onDone;
  private boolean showExtras;
  private boolean isNew;


  LabelDialog(Context paramContext, BackupItem paramItem, boolean paramBoolean1, boolean paramBoolean2, Context paramContext2, InflatingArrayAdapter paramRunnable, Runnable paramRunnable2)
  {
    super(paramContext);
    this.count = paramItem.position;
    this.label = paramItem;
    this.isNew = paramBoolean1;
    this.showExtras = paramBoolean2;
   this.context = paramContext2;
   this.ourRunnable = paramRunnable;
    this.onDone = paramRunnable2;
  }

  @Override
  protected final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    setTitle(this.isNew ? 2131165615 : 2131165617);
    setContentView(2130903082);
    EditText nameInput = (EditText)findViewById(2131296422);

    Button pickPackageButton = (Button)findViewById(2131296424);
    Button colorPickButton = (Button)findViewById(2131296423);
    Button saveButton = (Button)findViewById(2131296426);
    Button deleteButton = (Button)findViewById(2131296427);
    Button applyButton = (Button)findViewById(2131296425);
    deleteButton.setText(this.isNew ? 2131165229 : 2131165425);
    // Visibility 0 shows the button and 8 removes it from the layout (Android's VISIBLE and GONE),
    // so both extras buttons appear only together.
    colorPickButton.setVisibility(this.showExtras ? 0 : 8);
    applyButton.setVisibility(this.showExtras ? 0 : 8);
    nameInput.setText(this.label.name);
    // Copies the list read from the database into a new set, so the listeners edit the copy rather
    // than that list.
    HashSet<String> checkedPackages = new HashSet<String>(LabelStore.getPackageNames(this.label, getContext()));
    applyButton.setOnClickListener(new ApplyLabelsClickListener(this, checkedPackages));
    colorPickButton.setOnClickListener(new ColorPickClickListener(this));
    pickPackageButton.setOnClickListener(new LabelPickerClickListener(this, checkedPackages));
    saveButton.setOnClickListener(new SaveLabelClickListener(this, nameInput, checkedPackages));
    deleteButton.setOnClickListener(new LabelDeleteClickListener(this));
  }
}
