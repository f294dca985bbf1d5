/*
 * Presents the fields of one object as a map from field name to value, reading and writing through
 * ReflectiveField with the field list from ClassFields. A field holding null counts as absent: get
 * returns null for it, size and iteration skip it, and clearing or removing writes null into the
 * object. With ignoreCase, entry keys are reported in lower case. The entry, iterator and set
 * classes reach target and classInfo through the enclosing map, so their writes go straight to the
 * target object.
 */
package app.backup;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class ReflectiveFieldMap extends AbstractMap<String, Object> {
    final ClassFields classInfo;
    final Object target;

    ReflectiveFieldMap(Object target, boolean ignoreCase) {
        this.target = target;
        this.classInfo = ClassFields.forClass(target.getClass(), ignoreCase);
        Codec.Checks.checkArgument(!classInfo.clazz.isEnum());
    }

    @Override public final boolean containsKey(Object key) {
        // A field currently holding null gives false here, the same as a name that has no field.
        return get(key) != null;
    }

    @Override public final Set<Entry<String, Object>> entrySet() {
        return new FieldEntrySet();
    }

    @Override public final Object get(Object key) {
        // Non-string keys and names without a matching field both give null.
        if (!(key instanceof String)) {
            return null;
        }
        final ReflectiveField field = classInfo.findField((String) key);
        if (field == null) {
            return null;
        }
        return ReflectiveField.get(field.field, target);
    }

    @Override public final Object put(String key, Object value) {
        // The field lookup and the new value both pass through Codec.Checks.checkNotNull before
        // anything is written. The old value is read first so that it can be returned.
        ReflectiveField field = classInfo.findField(key);
        Codec.Checks.checkNotNull(field, "no field of key " + key);
        Object oldValue = ReflectiveField.get(field.field, target);
        ReflectiveField.set(field.field, target, Codec.Checks.checkNotNull(value));
        return oldValue;
    }

    /** A Map.Entry implementation backed by a reflective field. */
    final class FieldEntry implements Map.Entry<String, Object> {
        private final ReflectiveField field;
        /**
         * The value read when the entry was created. Only setValue updates it; other writes to the
         * object are not reflected here.
         */
        private Object value;
        private ReflectiveFieldMap owner = ReflectiveFieldMap.this;

        FieldEntry(ReflectiveField field, Object value) {
            this.field = field;
            this.value = Codec.Checks.checkNotNull(value);
        }

        @Override public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Map.Entry)) {
                return false;
            }
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) obj;
            // Matches any Map.Entry with the same reported key and an equal value, in line with
            // the key-xor-value hashCode below.
            final String name = owner.classInfo.ignoreCase ? field.name.toLowerCase() : field.name;
            return name.equals(entry.getKey()) && getValue().equals(entry.getValue());
        }

        @Override public final String getKey() {
            return owner.classInfo.ignoreCase ? field.name.toLowerCase() : field.name;
        }

        @Override public final Object getValue() {
            return value;
        }

        @Override public final int hashCode() {
            final String name = owner.classInfo.ignoreCase ? field.name.toLowerCase() : field.name;
            return name.hashCode() ^ getValue().hashCode();
        }

        @Override public final Object setValue(Object newValue) {
            Object oldValue = value;
            this.value = Codec.Checks.checkNotNull(newValue);
            ReflectiveField.set(field.field, owner.target, newValue);
            return oldValue;
        }
    }

    /** An Iterator implementation that iterates over the reflective fields of this instance. */
    final class FieldIterator implements Iterator<Map.Entry<String, Object>> {
        private ReflectiveFieldMap owner = ReflectiveFieldMap.this;
        private ReflectiveField lastField;
        private ReflectiveField nextField;
        private Object nextValue;
        private boolean removed;
        /**
         * Starts at -1 so that the first pre-increment reads field 0.
         */
        private int index = -1;
        /**
         * Records that hasNext has already advanced, so calling it repeatedly before next does not
         * skip fields.
         */
        private boolean iterated;

        @Override public final boolean hasNext() {
            if (!iterated) {
                // Advance to the next non-null field.
                iterated = true;
                nextValue = null;
                // Skips fields holding null. With fields a, b, c holding 1, null, 3, the first
                // call stops at a, and after next the following call steps over b to c. Past the
                // end, nextValue stays null and hasNext is false.
                while ((nextValue == null) && (++index < owner.classInfo.fieldNames.size())) {
                    nextField = owner.classInfo.findField(owner.classInfo.fieldNames.get(index));
                    nextValue = ReflectiveField.get(nextField.field, owner.target);
                }
            }
            return nextValue != null;
        }

        @Override public final Map.Entry<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // lastField keeps the field just returned, because remove writes to it.
            final Map.Entry<String, Object> entry =
                    owner.new FieldEntry(lastField = nextField, nextValue);
            nextField = null;
            nextValue = null;
            iterated = false;
            removed = false;
            return entry;
        }

        @Override public final void remove() {
            // Allowed only after a next and once per next. It nulls the field in the target, which
            // makes the entry disappear from the map.
            Codec.Checks.checkState((lastField != null) && !removed);
            removed = true;
            ReflectiveField.set(lastField.field, owner.target, null);
        }
    }

    /** An AbstractSet implementation that returns non-null fields of this instance. */
    final class FieldEntrySet extends AbstractSet<Map.Entry<String, Object>> {
        @Override public final void clear() {
            // Writes null into every listed field of the target, after which isEmpty and size
            // report nothing.
            for (String key : classInfo.fieldNames) {
                ReflectiveField field = classInfo.findField(key);
                ReflectiveField.set(field.field, target, null);
            }
        }

        @Override public final boolean isEmpty() {
            for (String key : classInfo.fieldNames) {
                ReflectiveField field = classInfo.findField(key);
                if (ReflectiveField.get(field.field, target) != null) {
                    return false;
                }
            }
            return true;
        }

        @Override public final Iterator<Map.Entry<String, Object>> iterator() {
            return new FieldIterator();
        }

        @Override public final int size() {
            // Reads every field on each call, so the count is never cached.
            int count = 0;
            for (String key : classInfo.fieldNames) {
                ReflectiveField field = classInfo.findField(key);
                if (ReflectiveField.get(field.field, target) != null) {
                    count++;
                }
            }
            return count;
        }
    }
}
