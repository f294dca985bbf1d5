/*
 * Read-only view of a TypedStringList. Reads, size and getItem go straight to the backing list, so
 * later changes to that list show through. AbstractList already rejects add, set and remove,
 * addItem throws here, and both iterators refuse changes.
 */
package app.backup;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.RandomAccess;

import app.backup.u5d1;

public final class ReadOnlyStringList extends AbstractList implements TypedStringList, RandomAccess {
    final TypedStringList backing;

    public ReadOnlyStringList(TypedStringList typedStringList) {
        this.backing = typedStringList;
    }

    @Override
    public final Object get(int i) {
        return (String) this.backing.get(i);
    }

    @Override
    public final Iterator<String> iterator() {
        return new ReadOnlyStringIterator(this);
    }

    @Override
    public final ListIterator<String> listIterator(int i) {
        return new ReadOnlyListIterator(this, i);
    }

    @Override
    public final int size() {
        return this.backing.size();
    }

    @Override
    public final u5d1 getItem(int i) {
        return this.backing.getItem(i);
    }

    @Override
    public final void addItem(u5d1 item) {
        throw new UnsupportedOperationException();
    }
}
