/*
 * Runnable that stops the background task service through BackgroundTaskService.stopTask.
 */
package app.backup;

public final class StopServiceTask extends SafeRunnable
{
	private ProgressController owner;
	
	
	public StopServiceTask(final ProgressController owner)
	{
		super();
		
		this.owner = owner;
	}
	
	
	@Override
	public final void doWork()
	{
		BackgroundTaskService.stopTask();
	}
}
