/*
 * Pushes a progress value, title and message to the owner's dialog, if one is showing, and always
 * to a status notification with a computed percentage.
 */
package app.backup;

public final class ProgressUpdateTask extends SafeRunnable
{
	private static boolean assertionsDisabled = false;
	private ProgressController owner;
	private String title;
	private String message;
	private int progress;
	
	
	public ProgressUpdateTask(final ProgressController owner, final String title, final String message, final int progress)
	{
		super();
		
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.progress = progress;
	}
	
	
	@Override
	public final void doWork()
	{
		// The check only runs when ProgressController has assertions enabled. Otherwise a null
		// owner.dialog shows up as a NullPointerException on the next statement.
		if (ProgressUpdateTask.assertionsDisabled == false)
			if (this.owner.dialog == null)
				throw new AssertionError();
		
		if (this.owner.dialog.dialog != null)
		{
			this.owner.dialog.dialog.setProgress(this.progress);
			this.owner.dialog.dialog.setTitle(this.title);
			this.owner.dialog.dialog.setMessage(this.message);
		}
		int percent;
		// Percent of the owner's total, truncated by integer division: 30 of 120 gives 25. A zero
		// total is reported as 100 instead of dividing by zero.
		if (this.owner.progress != 0)
			percent = 100 * this.progress / this.owner.progress;
		else
			percent = 100;
		
		ProgressController.showStatusNotification(this.owner, percent, this.title, this.message, true, ProgressController.Mode.MODE_THREE, NotificationHelper.Priority.PRIORITY_HIGH, true, null, BackgroundTaskService.ServiceMode.MODE_IDLE, NotificationHelper.NotificationStyle.STYLE_SILENT);
	}
	
	
	static
	{
		ProgressUpdateTask.assertionsDisabled = !ProgressController.class.desiredAssertionStatus();
	}
}
