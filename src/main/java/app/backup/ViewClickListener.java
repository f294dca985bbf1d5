/*
 * Click handler that passes its PreferenceChangeHandler's activity to
 * ChangeLogActivity.setupActivity.
 */
package app.backup;

import android.view.View;

final class ViewClickListener implements View.OnClickListener {
  private PreferenceChangeHandler owner;

  ViewClickListener(PreferenceChangeHandler owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(View v) {
    ChangeLogActivity.setupActivity(owner.activity);
  }
}
