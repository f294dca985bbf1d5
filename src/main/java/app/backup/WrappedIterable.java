/*
 * Iterable over a single wrapped object; each iterator() call returns a new WrappedIterator that
 * refers back to this wrapper.
 */
package app.backup;

import java.util.Iterator;

final class WrappedIterable implements Iterable {
    final Object wrapped;

    WrappedIterable(Object obj) {
        this.wrapped = obj;
    }

    @Override
    public final Iterator iterator() {
        return new WrappedIterator(this);
    }
}
