/*
 * Builds a new Box session and installs it on the provider; the BoxProvider constructor runs it.
 */
package app.backup;

final class InitSessionTask implements Runnable
{
	private BoxProvider owner;

	InitSessionTask(BoxProvider p_owner)
	{
		owner = p_owner;
	}

	@Override
	public final void run()
	{
        owner.session = BoxProvider.createSession();
    }
}
