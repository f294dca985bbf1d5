/*
 * Click handler for a folder row that closes the enclosing dialog first, then opens the row's
 * folder through BackupFolderPreference.openFolder.
 */
package app.backup;

import android.view.View;

final class ItemDismissClickListener implements View.OnClickListener {
  private RadioListAdapter owner;
  private BackupFolderPreference.FolderItem type;
  
  ItemDismissClickListener(RadioListAdapter owner, BackupFolderPreference.FolderItem type) {
    this.owner = owner;
    this.type = type;
  }
  
  @Override
  public final void onClick(View v) {
    owner.parent.dialog.dismiss();
    BackupFolderPreference.openFolder(owner.parent.owner.owner, type.folder);
  }
}
