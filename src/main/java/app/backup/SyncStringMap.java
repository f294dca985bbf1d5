/*
 * A String-to-String HashMap whose methods all lock on the instance.
 */
package app.backup;

import java.util.HashMap;

public final class SyncStringMap {

    final HashMap map;
    
    public SyncStringMap() {
        map = new HashMap();
    }

    public final synchronized String get(String key) {
        return (String)map.get(key);
    }

    public final void put(String key, String value) {
        synchronized (this) {
            map.put(key, value);
        }
    }

    public final void remove(String key) {
        synchronized (this) {
            String value = (String)map.remove(key);
        }
    }
    
    /**
     * The remove and the put happen under one lock, so no other caller sees the key missing in
     * between. If source is absent, dest is mapped to null.
     */
    public final void rename(String source, String dest) {
        synchronized (this) {
            String value = (String)map.remove(source);
            map.put(dest, value);
        }
    }
    
}
