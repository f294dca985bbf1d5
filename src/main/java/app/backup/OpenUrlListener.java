/*
 * Opens the sync's help page in a browser when the dialog's help button is pressed, starting an
 * ACTION_VIEW intent from the dialog's context.
 */
package app.backup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenUrlListener implements View.OnClickListener {

	private SyncDialog dialog;
	private String url;

	OpenUrlListener(SyncDialog dialog, String url) {
		this.dialog = dialog;
		this.url = url;
	}

	@Override
	public final void onClick(View v) {
		Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		dialog.dialogContext.startActivity(openBrowserIntent);
	}
}
