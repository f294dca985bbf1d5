/*
 * Background thread that loads the app environment once, if not already done. It passes a
 * ThreadPoster so progress messages reach the UI thread through the handler, then posts a
 * ScanFinishedTask to refresh the activity's views.
 */
package app.backup;

import android.os.Handler;
import android.widget.Button;

import com.pridatia.TitaniumBackup.MainActivity;

public final class IntegrateThread extends Thread {

	final MainActivity activity;
	final Handler handler;
	final Button button;
	final ResultCallback updater;
	private AppContext integrator;

	public IntegrateThread(MainActivity activity, Handler handler,
		Button button, ResultCallback updater, AppContext integrator) {
		this.activity = activity;
		this.handler = handler;
		this.button = button;
		this.updater = updater;
		this.integrator = integrator;
	}

	public final void run() {
		ThreadPoster threadPoster = new ThreadPoster(this);
		AppContext env = integrator;
		ResultCallback callback = updater;
		// When initDone is already set, loading is skipped, but the refresh is still posted.
		if (!env.initDone)
			env.loadEnvironment(false, callback, threadPoster);
		handler.post(new ScanFinishedTask(this));
	}
}
