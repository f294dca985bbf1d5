package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * "Load" button of the app selection panel: picks a label and selects its apps.
 */
final class ConfirmDialogListener implements View.OnClickListener {
    private final BackupPanel panel;
    private final Context context;

    ConfirmDialogListener(BackupPanel panel, Context context) {
        this.panel = panel;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        final ArrayList<BackupItem> labels = LabelStore.getAllLabels(context);
        String[] names = new String[labels.size()];
        for (int i = 0; i < names.length; i++) names[i] = labels.get(i).name;
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (String packageName : LabelStore.getPackageNames(labels.get(which), context))
                    BackupPanel.selectPackage(panel, packageName, context);
                panel.sortItems();
            }
        }).show();
    }
}
