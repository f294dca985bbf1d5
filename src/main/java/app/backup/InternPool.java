/*
 * Process-wide cache of interned strings on a ConcurrentHashMap that returns one canonical
 * instance per string and is cleared once it holds 180 entries.
 */
package app.backup;

import java.util.concurrent.ConcurrentHashMap;

public final class InternPool extends ConcurrentHashMap<String, String> {
    public static final InternPool INSTANCE = new InternPool();
    private InternPool() {
        super(180, 0.8f, 4);
    }
    final private Object lock = new Object();
    public final String intern(String str) {
        String cached = get(str);
        if (cached != null) {
            return cached;
        }
        // The pool is emptied once it reaches its capacity
        if (size() >= 180) {
            // Size is checked again under the lock, so callers that all saw 180 entries clear the
            // map only once.
            synchronized (lock) {
                if (size() >= 180) {
                    clear();
                }
            }
        }
        String interned = str.intern();
        put(interned, interned);
        return interned;
    }
}
