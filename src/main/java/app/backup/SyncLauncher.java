/*
 * Runnable created by runSync that builds the remote root from the token, then continues the sync.
 * It continues on its own thread when a progress display is given, and otherwise posts
 * SyncFinishedTask to the handler.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

final class SyncLauncher implements Runnable {

	private CloudSync.AccessToken token;
	private ProgressDisplay callback;

	final CloudSync owner;
	final Context context;
	final Handler handler;
	final ProgressDialog dialog;

	SyncLauncher(CloudSync owner, CloudSync.AccessToken token, Context context, ProgressDisplay callback,
				 Handler handler, ProgressDialog dialog) {
		this.owner = owner;
		this.token = token;
		this.context = context;
		this.callback = callback;
		this.handler = handler;
		this.dialog = dialog;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// buildRemoteRoot may return null, which startSync reports as unreadable server settings.
		String rootUrl = owner.buildRemoteRoot(token, context);
		if (callback != null)
			owner.startSync(rootUrl, callback, handler, context);
		else
			handler.post(new SyncFinishedTask(this, rootUrl));
	}

}
