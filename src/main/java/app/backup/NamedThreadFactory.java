/*
 * Thread factory that wraps each runnable in a new, unstarted default Thread.
 */
package app.backup;

import java.util.concurrent.ThreadFactory;

final class NamedThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
