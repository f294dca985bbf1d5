/*
 * Reports a failure through a status notification that carries the error class and code, while the
 * service leaves foreground. Nothing happens when title is null.
 */
package app.backup;

public final class ShowErrorTask extends SafeRunnable
{
	private ProgressController owner;
	private String title;
	private Class errorClass;
	private int code;
	
	
	public ShowErrorTask(final ProgressController owner, final String title, final Class errorClass, final int code)
	{
		super();
		
		this.owner = owner;
		this.title = title;
		this.errorClass = errorClass;
		this.code = code;
	}
	
	
	@Override
	public final void doWork()
	{
		if (this.title != null)
			ProgressController.showStatusNotification(this.owner, null, null, this.title, true, ProgressController.Mode.MODE_ONE, NotificationHelper.Priority.PRIORITY_LOW, false, this.errorClass, BackgroundTaskService.ServiceMode.MODE_HIDE, this.code);
	}
}
