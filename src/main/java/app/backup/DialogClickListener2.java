/*
 * Dialog button callback that passes the owning settings handler's activity to
 * ChangeLogActivity.setupActivity when pressed.
 */
package app.backup;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
  private PreferenceChangeHandler owner;

  DialogClickListener2(PreferenceChangeHandler owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ChangeLogActivity.setupActivity(owner.activity);
  }
}
