/*
 * Button handler for DontShowAgainDialog: when the checkbox is ticked, it writes false under the
 * dialog's prefKey in the activity's default shared preferences, then it dismisses the dialog
 * either way.
 */
package app.backup;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

final class DontShowAgainClickListener implements View.OnClickListener {
  private DontShowAgainDialog dialog;

  private CheckBox dontShowBox;

  DontShowAgainClickListener(DontShowAgainDialog dialog,
                             CheckBox dontShowBox) {
    this.dialog = dialog;
    this.dontShowBox = dontShowBox;
  }

  @Override
  public final void onClick(View view) {
    // An unticked box writes nothing, so any value already stored under prefKey stays as it was.
    if (dontShowBox.isChecked()) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dialog.activity).edit();
      editor.putBoolean(dialog.prefKey, false);
      // commit writes synchronously, so the preference is stored before the dialog is dismissed.
      editor.commit();
    }
    dialog.dismiss();
  }
}
