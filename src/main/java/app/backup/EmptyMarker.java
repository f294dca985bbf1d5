/*
 * EmptyInterface implementation with no members, constructible only inside this package.
 */
package app.backup;

public final class EmptyMarker
implements EmptyInterface
{
	EmptyMarker() {}
}
