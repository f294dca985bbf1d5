/*
 * Closes the given dialog when run; AppActionDialog passes itself, so its actions close it.
 */
package app.backup;

final class DismissRunnable2 implements Runnable {

	private android.app.Dialog dialog;
	
	DismissRunnable2( android.app.Dialog dialog )  {

		this.dialog = dialog;
	}
	
	
	@Override
	public final void run() {
		dialog.dismiss();
	}
	
	

}
