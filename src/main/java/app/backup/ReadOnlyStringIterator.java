/*
 * Iterator over a ReadOnlyStringList's backing list. It passes hasNext and next through and
 * refuses remove, so the list cannot be changed through it.
 */
package app.backup;

import java.util.Iterator;

final class ReadOnlyStringIterator implements Iterator {
    private ReadOnlyStringList outer;
    private Iterator<String> delegate;

    ReadOnlyStringIterator(ReadOnlyStringList readOnlyStringList) {
        this.outer = readOnlyStringList;
        this.delegate = this.outer.backing.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final Object next() {
        return (String) this.delegate.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
