/*
 * List iterator over a ReadOnlyStringList. It forwards movement and index queries to an iterator
 * of the backing list that starts at startIndex, and rejects every change with
 * UnsupportedOperationException.
 */
package app.backup;

import java.util.ListIterator;

final class ReadOnlyListIterator implements ListIterator {
    private ReadOnlyStringList outer;
    private int startIndex;
    private ListIterator<String> delegate;

    ReadOnlyListIterator(ReadOnlyStringList readOnlyStringList, int i) {
        this.outer = readOnlyStringList;
        this.startIndex = i;
        // The backing list's listIterator decides what an out-of-range start index does.
        this.delegate = this.outer.backing.listIterator(this.startIndex);
    }

    @Override
    public final void add(Object element) {
        // The cast runs first, so a non-String argument throws ClassCastException instead of
        // UnsupportedOperationException.
        String value = (String) element;
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return this.delegate.hasPrevious();
    }

    @Override
    public final Object next() {
        return (String) this.delegate.next();
    }

    @Override
    public final int nextIndex() {
        return this.delegate.nextIndex();
    }

    @Override
    public final Object previous() {
        return (String) this.delegate.previous();
    }

    @Override
    public final int previousIndex() {
        return this.delegate.previousIndex();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object element) {
        // As in add, a non-String argument fails the cast before the unsupported-operation error.
        String value = (String) element;
        throw new UnsupportedOperationException();
    }
}
