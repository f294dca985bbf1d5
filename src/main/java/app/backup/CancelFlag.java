/*
 * Cancellation flag shared between threads; volatile, so a cancel set on one thread is seen by the
 * others.
 */
package app.backup;

public final class CancelFlag
{

    public volatile boolean cancelled;

    public CancelFlag()
    {
        cancelled = false;
    }
}
