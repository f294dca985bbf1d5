/*
 * Shows a toast reporting whether a connection check succeeded, choosing the success or failure
 * string from the flag it was built with.
 */
package app.backup;

final class ShowToastTask2 extends SafeRunnable {
	
	ShowToastTask2(ConnectionCheckThread owner, boolean result) {
		this.owner = owner;
		this.success = result;
	}

	@Override
	public final void doWork() {
		if (success) {
			ToastHelper.showToast(ToastHelper.appContext.getString(R.string.connection_success), 1);
		} else {
			ToastHelper.showToast(ToastHelper.appContext.getString(R.string.connection_fail_code), 1);
		}
	}

	private ConnectionCheckThread owner;
	private boolean success;
}
