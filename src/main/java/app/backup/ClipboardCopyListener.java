package app.backup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/** Copies a server address to the clipboard. */
final class ClipboardCopyListener implements View.OnClickListener {
	private final MainActivity2 activity;
	private final String text;

	ClipboardCopyListener(MainActivity2 activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onClick(View v) {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
		Toast.makeText(activity, activity.getString(R.string.server_address_copied, text), Toast.LENGTH_SHORT).show();
	}
}
