package app.backup;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

import java.io.IOException;

/** Gives the device the Android ID of the picked settings backup record, and remembers it as the last one seen. */
final class BackupPickListener implements DialogInterface.OnClickListener {
    private final BackupResultsDialog dialog;
    private final BackupEntryAdapter adapter;

    BackupPickListener(BackupResultsDialog dialog, BackupEntryAdapter adapter) {
        this.dialog = dialog;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        String id = adapter.getItem(which).details[2];
        try {
            DropboxClient.setAndroidId(id);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        AppContext.androidId = id;
        PreferenceManager.getDefaultSharedPreferences(dialog.backupTask.context).edit().putString("lastAndroidId", id).commit();
        ToastHelper.showToast(dialog.backupTask.context.getString(R.string.android_id_restored, id), Toast.LENGTH_LONG);
    }
}
