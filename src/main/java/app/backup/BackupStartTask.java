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
		// owner and handler are inherited from DeferredTask; BackgroundTaskService.start sets them.
		this.var47.performSync(this.owner, false,
		                       this.handler, this.context);
	}
}
