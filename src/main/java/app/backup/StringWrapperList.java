/*
 * A list of strings in which each slot holds either a String or a Utf8Bytes. Slots are converted
 * on demand, and the converted form is stored back in the slot. get hands out strings, while
 * getItem and addItem work on the byte form, so a slot's form depends on which accessor touched it
 * last.
 */
package app.backup;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list of strings that holds each element either as a String or as its byte form.
 */
public final class StringWrapperList extends AbstractList<String>
        implements TypedStringList, RandomAccess {

    /** A read-only empty list instance. */
    public static final ReadOnlyStringList EMPTY = new ReadOnlyStringList(new StringWrapperList());

    /** An ArrayList that stores either strings or their byte form. */
    private final ArrayList<Object> items;

    public StringWrapperList() {
        this.items = new ArrayList<>();
    }

    public StringWrapperList(List<String> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public final void add(int location, String object) {
        items.add(location, object);
        // Structural changes bump modCount so that AbstractList iterators can detect them. set
        // leaves modCount alone, since the size does not change.
        modCount++;
    }

    @Override
    public final boolean addAll(int location, Collection<? extends String> objects) {
        boolean result = items.addAll(location, objects);
        modCount++;
        return result;
    }

    @Override
    public final void clear() {
        items.clear();
        modCount++;
    }

    @Override
    public final String get(int location) {
        final Object item = items.get(location);
        if (item instanceof String) {
            return (String) item;
        }
        Utf8Bytes string = (Utf8Bytes) item;
        final String result = string.utf8();
        // Only valid UTF-8 is stored back as a String. Invalid bytes keep their byte form and are
        // decoded again on every get.
        if (Utf8Check.isValidUtf8(string)) {
            // Cache the String form when the bytes are valid UTF-8.
            items.set(location, result);
        }
        return result;
    }

    @Override
    public final String remove(int location) {
        Object result = items.remove(location);
        modCount++;
        return result instanceof String ? (String) result : ((Utf8Bytes) result).utf8();
    }

    @Override
    public final String set(int location, String object) {
        Object result = items.set(location, object);
        return result instanceof String ? (String) result : ((Utf8Bytes) result).utf8();
    }

    @Override
    public final int size() {
        return items.size();
    }

    @Override
    public final Utf8Bytes getItem(int index) {
        Object result = items.get(index);
        if (result instanceof String) {
            // A String slot is encoded once and replaced by its bytes, so a later get decodes it
            // back.
            Utf8Bytes string = Utf8Bytes.encodeUtf8((String) result);
            // Cache the byte form instead.
            items.set(index, string);
            return string;
        }
        return (Utf8Bytes) result;
    }

    @Override
    public final void addItem(Utf8Bytes element) {
        items.add(element);
        modCount++;
    }
}
