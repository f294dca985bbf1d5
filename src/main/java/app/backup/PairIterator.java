/*
 * Walks the key and value iterators of an ExtrasMap in step and yields an ExtraEntry for each key
 * and value pair, read-only.
 */
package app.backup;

import java.util.Iterator;

final class PairIterator implements Iterator {

    private ExtrasMap owner;
    private Iterator keys;
    private Iterator values;

    PairIterator(ExtrasMap owner, Iterator keys, Iterator values) {
        this.owner = owner;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Only the keys are checked, so the values iterator must have at least as many elements, or
     * next() fails when it reads a value.
     */
    public final boolean hasNext() {
        return keys.hasNext();
    }

    public final Object next() {
        String key = (String) keys.next();
        JsonValue value = (JsonValue) values.next();
        return new ExtrasMap.ExtraEntry(key, value);
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
