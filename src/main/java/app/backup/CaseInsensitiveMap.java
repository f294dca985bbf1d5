/*
 * A map whose keys are either reflected fields of the runtime class or entries in a backing map.
 * Every lookup first asks fieldInfos for a field of that name. If none matches, the lookup falls
 * back to values, lowercasing the name when the map was built with IGNORE_CASE. entrySet joins
 * both sources, field entries first. copy produces a clone with its own values map.
 */
package app.backup;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveMap extends AbstractMap implements Cloneable {
    /**
     * Holds only names that are not fields; with IGNORE_CASE its keys are stored lowercased.
     */
    Map<String, Object> values;
    protected final FieldInfoMap fieldInfos;


    public CaseInsensitiveMap() {
        this(EnumSet.noneOf(CaseOption.class));
    }

    public CaseInsensitiveMap(EnumSet<CaseOption> options) {
        this.values = MapFactory.create();

        // getClass() gives the runtime subclass, so the fields of subclasses become map keys.
        this.fieldInfos = FieldInfoMap.forClass(this.getClass(), options.contains(CaseOption.IGNORE_CASE));
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new CaseInsensitiveMap.EntrySet();
    }

    @Override
    public final Object get(Object key) {
        // Non-String keys return null instead of throwing.
        if (!(key instanceof String)) {
            return null;
        } else {
            String name = (String) key;
            FieldInfo fieldInfo = fieldInfos.getFieldInfo(name);
            if (fieldInfo != null) {
                return FieldInfo.getValue(fieldInfo.field, this);
            } else {
                // Only the fallback lookup is lowercased. For example, with IGNORE_CASE and no
                // field named "Size", get("Size") reads values under "size".
                if (this.fieldInfos.caseInsensitive) {
                    name = name.toLowerCase();
                }

                return this.values.get(name);
            }
        }
    }

    @Override
    public Object put(Object key, Object value) {
        // The key is cast to String, so a non-String key throws ClassCastException; the previous
        // value is returned as Map.put requires.
        return this.replace((String) key, value);
    }

    @Override
    public final void putAll(Map map) {
        // Goes through set rather than replace, so previous values are not collected.
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, Object> e = (Entry) iterator.next();
            this.set((String) e.getKey(), e.getValue());
        }

    }

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        } else {
            String name = (String) key;
            if (this.fieldInfos.getFieldInfo(name) != null) {
                // Field-backed keys cannot be removed, only overwritten.
                throw new UnsupportedOperationException();
            } else {
                if (this.fieldInfos.caseInsensitive) {
                    name = name.toLowerCase();
                }

                return this.values.remove(name);
            }
        }
    }

    public CaseInsensitiveMap copy() {
        try {
            CaseInsensitiveMap clone = (CaseInsensitiveMap) super.clone();
            CloneUtils.copyFields(this, clone);
            // super.clone is shallow and would leave both maps sharing one values object, so
            // values is replaced after the fields are copied.
            clone.values = CloneUtils.copyMap(this.values);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Unlike replace, returns this for chaining and discards the previous value.
     */
    public CaseInsensitiveMap set(String name, Object value) {
        FieldInfo fieldInfo = fieldInfos.getFieldInfo(name);
        if (fieldInfo != null) {
            FieldInfo.setValue(fieldInfo.field, this, value);
        } else {
            if (this.fieldInfos.caseInsensitive) {
                name = name.toLowerCase();
            }

            this.values.put(name, value);
        }

        return this;
    }

    public final Object replace(String name, Object value) {
        FieldInfo fieldInfo = this.fieldInfos.getFieldInfo(name);
        Object previous;
        if (fieldInfo != null) {
            // The old field value is read before writing, so it can be returned like a map's
            // previous value.
            previous = FieldInfo.getValue(fieldInfo.field, this);
            FieldInfo.setValue(fieldInfo.field, this, value);
            return previous;
        } else {
            if (this.fieldInfos.caseInsensitive) {
                name = name.toLowerCase();
            }

            previous = this.values.put(name, value);
            return previous;

        }
    }

    final class EntrySet extends AbstractSet<Entry<String, Object>> {
        private CaseInsensitiveMap owner;
        private final ReflectiveFieldMap.FieldEntrySet propertyEntrySet;

        EntrySet() {
            this.owner = CaseInsensitiveMap.this;
            // A new EntrySet is built on each entrySet call, with a fresh field view over this
            // instance.
            ReflectiveFieldMap fieldMap = new ReflectiveFieldMap(CaseInsensitiveMap.this, CaseInsensitiveMap.this.fieldInfos.caseInsensitive);
            this.propertyEntrySet = fieldMap.new FieldEntrySet();
        }

        @Override
        public final void clear() {
            this.owner.values.clear();
            // Clears the stored entries, then delegates field entries to the field entry set.
            this.propertyEntrySet.clear();
        }

        @Override
        public final Iterator<Entry<String, Object>> iterator() {
            return this.owner.new EntryIterator(this.propertyEntrySet);
        }

        @Override
        public final int size() {
            // Sum of both sources, for example 2 fields plus 3 stored entries gives 5.
            return this.owner.values.size() + this.propertyEntrySet.size();
        }
    }


    // Iterates the reflected field entries first, then the stored map entries.
    final class EntryIterator implements Iterator {
        private CaseInsensitiveMap owner;
        private final ReflectiveFieldMap.FieldIterator propertyIterator;
        private final Iterator<Entry<String, Object>> mapIterator;
        /**
         * Turns true once the field iterator runs out, so remove() acts on whichever iterator
         * produced the last entry.
         */
        private boolean valuesDone;

        EntryIterator(ReflectiveFieldMap.FieldEntrySet propertyEntrySet) {
            this.owner = CaseInsensitiveMap.this;
            this.propertyIterator = propertyEntrySet.owner.new FieldIterator();
            this.mapIterator = CaseInsensitiveMap.this.values.entrySet().iterator();
        }

        @Override
        public final boolean hasNext() {
            return this.propertyIterator.hasNext() || this.mapIterator.hasNext();
        }

        @Override
        public final Object next() {
            if (!this.valuesDone) {
                if (this.propertyIterator.hasNext()) {
                    return (Entry) this.propertyIterator.next();
                }

                // After the switch, the field iterator is never consulted again by next().
                this.valuesDone = true;
            }

            return (Entry) this.mapIterator.next();
        }

        @Override
        public final void remove() {
            if (this.valuesDone) {
                this.mapIterator.remove();
            } else {
                this.propertyIterator.remove();
            }
        }
    }

    public static enum CaseOption {
        /**
         * The only option; without it, names are matched exactly.
         */
        IGNORE_CASE;
    }


}
