package app.backup;

import android.view.View;
import android.widget.EditText;

final class NameInputClickListener implements View.OnClickListener {
    private InputDialog2 dialog;
    private EditText input;

    NameInputClickListener(InputDialog2 dialog, EditText input) {
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        // The dialog closes on every click, but only a name that is not empty after trimming is
        // passed on.
        this.dialog.dismiss();
        String name = this.input.getText().toString().trim();
        if (!name.equals("")) {
            BackupPanel.selectPackage(this.dialog.owner.owner, name, this.dialog.getContext());
        }

    }
}
