/*
 * Tells the user the account is not signed in and asks them to sign in, filling its texts from the
 * CloudSync hooks. OK runs handleConfirm, and the help button opens getHelpUrl.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

final class SyncDialog extends Dialog {

	final CloudSync sync;
	final Context dialogContext;

	SyncDialog(CloudSync sync, Context context, Context dialogContext) {
		super(context);
		this.sync = sync;
		this.dialogContext = dialogContext;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_dialog);
		setTitle(dialogContext.getString(R.string.onlinestorage_not_authenticated_title, sync.getAccountLabel(dialogContext)));

		TextView summary = (TextView) findViewById(R.id.dialogSummary);
		summary.setText(sync.getSummary(dialogContext));

		TextView detail = (TextView) findViewById(R.id.dialogDetail);
		int detailResId;
		// A detail id of -1 hides the detail view instead of setting its text.
		if ((detailResId = sync.getDetailResId()) != -1)
			detail.setText(detailResId);
		else
			detail.setVisibility(View.GONE);

		TextView question = (TextView) findViewById(R.id.dialogQuestion);
		question.setText(dialogContext.getString(R.string.onlinestorage_not_authenticated_question,
				sync.getAccountLabel(dialogContext)));

		String helpUrl = sync.getHelpUrl();
		Button helpButton = (Button) findViewById(R.id.dialogHelp);
		Button okButton = (Button) findViewById(R.id.dialogOK);
		// With no help URL the button is hidden; it still gets a listener, which a gone view
		// cannot trigger.
		if (helpUrl == null)
			helpButton.setVisibility(View.GONE);
		helpButton.setOnClickListener(new OpenUrlListener(this, helpUrl));
		okButton.setOnClickListener(new OkClickListener(this));
	}

}
