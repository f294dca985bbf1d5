/*
 * Shows a dialog after an account change that reports the old account name and email and lets the
 * user choose how existing data is handled. Cancel just closes it, and OK hands the
 * mark-availability choice to ConfirmClickListener6.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

final class ClearDataDialog extends Dialog {
    final SettingsFragment parent;

    ClearDataDialog(SettingsFragment parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_data_choice_popup);
        TextView tvInfo = (TextView) findViewById(R.id.info);
        RadioButton rbIgnoreUnavailability = (RadioButton) findViewById(R.id.ignore_unavailability);
        RadioButton rbMarkAvailability = (RadioButton) findViewById(R.id.mark_availability);
        Button btnCancel = (Button) findViewById(R.id.cancel_button);
        Button btnOk = (Button) findViewById(R.id.ok_button);
        // The message is the change notice, a blank line, the old account and the old email each
        // on its own line, another blank line, then the prompt.
        StringBuilder ssb = new StringBuilder();
        ssb.append(this.parent.context.getString(R.string.info_change_of_account)).append("\n\n");
        ssb.append(this.parent.context.getString(R.string.old_account, new Object[]{this.parent.accountName})).append("\n");
        ssb.append(this.parent.context.getString(R.string.old_email, new Object[]{this.parent.email})).append("\n\n");
        ssb.append(this.parent.context.getString(R.string.prompt_clear_data_option));
        tvInfo.setText(ssb);
        // When LicenseChecker is not initialized, a space and the license confirmation note are
        // appended, so the user sees that this option will be refused.
        rbMarkAvailability.setText(this.parent.context.getString(R.string.clear_data_option_mark_availability) + (LicenseChecker.isInitialized() ? "" : " " + this.parent.context.getString(R.string.license_confirmation_required)));
        btnCancel.setOnClickListener(new DismissClickListener2(this));
        btnOk.setOnClickListener(new ConfirmClickListener6(this, rbMarkAvailability));
    }
}
