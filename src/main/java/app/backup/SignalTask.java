/*
 * Runs the wrapped action, then pushes null into the result queue and notifies waiters; the null
 * only marks that the action finished.
 */
package app.backup;

final class SignalTask implements Runnable
{
	private BoxProvider owner;
	private Runnable action;
	private BlockingResult result;

	SignalTask(BoxProvider p_owner, Runnable p_action, BlockingResult p_result)
	{
		owner = p_owner;
		action = p_action;
		result = p_result;
	}

	@Override
	public final void run()
	{
		action.run();

		synchronized(result.queue)
		{
			result.queue.add(null);
			result.queue.notifyAll();
		}
	}
}
