/*
 * Clock backed by System.currentTimeMillis, in epoch milliseconds.
 */
package app.backup;

public final class WallClock
	implements Clock
{
	@Override
	public final long now()
	{
		return System.currentTimeMillis();
	}

	WallClock()
	{}
}
