/*
 * Dismisses the owner's progress dialog and clears both dialog references, even if dismiss throws,
 * which is only logged. With assertions enabled for ProgressController, a missing owner.dialog
 * fails fast.
 */
package app.backup;

public final class DismissDialogTask extends SafeRunnable
{
	private static boolean assertionsDisabled = false;
	private ProgressController owner;
	
	
	public DismissDialogTask(final ProgressController owner)
	{
		super();
		
		this.owner = owner;
	}
	
	
	@Override
	public final void doWork()
	{
		if (DismissDialogTask.assertionsDisabled == false)
			if (this.owner.dialog == null)
				throw new AssertionError();
		
		// dismiss dialog
		if (this.owner.dialog.dialog != null)
		{
			try
			{
				this.owner.dialog.dialog.dismiss();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		this.owner.dialog.dialog = null;
		this.owner.dialog = null;
	}
	
	
	static
	{
		DismissDialogTask.assertionsDisabled = !ProgressController.class.desiredAssertionStatus();
	}
}
