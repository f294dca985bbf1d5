package app.backup;

import android.content.Context;

// / <summary>Simple procedure to call back into CloudSync to start the
// / operation with the stored context.</summary>
final class BackupStartTask extends DeferredTask {
	private CloudSync var47;
	private Context context;

	BackupStartTask(CloudSync sync, Context context) {
		this.var47 = sync;
		this.context = context;
	}

	// / <summary>Passes the task's inherited result and receiver on to
	// / CloudSync.</summary>
	@Override
	public final void run() {
		// result and receiver are inherited from DeferredTask and are read only here, so they must
		// be set before run.
		this.var47.performSync(this.result, false,
		                       this.receiver, this.context);
	}
}
