package app.backup;

/**
 * Closes the dialog it was given. Used as the dialog's pre-action step.
 */
final class DismissRunnable2 implements Runnable {

	private AppActionDialog dialog;
	
	DismissRunnable2( AppActionDialog dialog )  {
		this.dialog = dialog;
	}
	
	
	@Override
	public final void run() {
		dialog.dismiss();
	}
	
	

}
