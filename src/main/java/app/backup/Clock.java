/*
 * Source of the current time in milliseconds; SYSTEM reads the wall clock.
 */
package app.backup;

public interface Clock
{
	long now();

	WallClock SYSTEM = new WallClock();
}
