/*
 * Dialog button handler that closes the import activity it was built with. The button index is
 * ignored, so every button of the dialog ends the activity.
 */
package app.backup;

import android.content.DialogInterface;

import com.pridatia.TitaniumBackup.ImportBackupActivity;

public final class FinishImportOnClickListener
implements android.content.DialogInterface.OnClickListener
{
private ImportBackupActivity activity;

public FinishImportOnClickListener(ImportBackupActivity paramImportBackupActivity)
{
this.activity = paramImportBackupActivity;
}

@Override
public final void onClick(DialogInterface paramDialogInterface, int paramInt)
{
this.activity.finish();
}
}
