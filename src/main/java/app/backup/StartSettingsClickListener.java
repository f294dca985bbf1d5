/*
 * Starts the PrefUtils activity for a result with request code 3, the code the host activity
 * receives in onActivityResult when it returns.
 */
package app.backup;

import android.content.Intent;
import android.view.View;

final class StartSettingsClickListener implements View.OnClickListener {
	private LastEventTabFactory host;

	StartSettingsClickListener(LastEventTabFactory lastEventTabFactory) {
		this.host = lastEventTabFactory;
	}

	@Override
	public final void onClick(View view) {
		this.host.activity.startActivityForResult(new Intent(this.host.activity, PrefUtils.class), 3);
	}
}
