/*
 * Dialog that shows a title, a message and a do-not-show-again checkbox. onCreate inflates
 * message_dialog, fills the title and text1, and attaches a DontShowAgainClickListener to the
 * button. That listener reads the package-visible activity and prefKey fields to store the choice.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

public final class DontShowAgainDialog extends Dialog {
  /**
   * Package-visible so DontShowAgainClickListener can open this activity's default preferences.
   */
  final MainActivity activity;

  private int titleResId;

  private String message;

  final String prefKey;

  public DontShowAgainDialog(MainActivity activity, Context context,
                             int titleResId, String message, String prefKey) {
    super(context);
    this.activity = activity;
    this.titleResId = titleResId;
    this.message = message;
    this.prefKey = prefKey;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before the findViewById calls below; otherwise those calls return
    // null.
    setContentView(R.layout.message_dialog);

    setTitle(titleResId);

    ((TextView) findViewById(android.R.id.text1)).setText(message);

    CheckBox dontShow = (CheckBox) findViewById(R.id.dont_show_checkbox);

    View button = findViewById(R.id.dont_show_button);
    button.setOnClickListener(new DontShowAgainClickListener(this, dontShow));
  }
}
