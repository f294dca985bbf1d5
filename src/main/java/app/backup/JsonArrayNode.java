/*
 * JSON array node in a tree of JsonTreeValue values. Its children list is compared element by
 * element in equals, and hashCode uses the list's hash, so two arrays with equal children in the
 * same order are equal. Iteration wraps the list iterator, and writeTo serializes each child in
 * turn between the writer's array brackets.
 */
package app.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class JsonArrayNode extends JsonTreeValue implements Iterable<JsonTreeValue> {
    public final ArrayList children = new ArrayList();

    @Override
    public final boolean isArray() {
        return true;
    }

    @Override
    public final JsonArrayNode asArray() {
        return this;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (this.getClass() != other.getClass()) {
            // Only an object of exactly this class can compare equal.
            return false;
        } else {
            JsonArrayNode otherArray = (JsonArrayNode)other;
            return this.children.equals(otherArray.children);
        }
    }

    @Override
    public final int hashCode() {
        return this.children.hashCode();
    }

    @Override
    public final Iterator<JsonTreeValue> iterator() {
        return new JsonArrayIterator(this , this.children.iterator());
    }

    @Override
    final void writeTo(JsonWriter2 writer) throws IOException {
        writer.beginArray();
        Iterator elements = this.iterator();

        // A separator goes before every child but the first: three children write value,
        // separator, value, separator, value.
        for(boolean first = true; elements.hasNext(); first = false) {
            if (!first) {
                writer.writeSeparator();
            }

            ((JsonTreeValue)elements.next()).writeTo(writer);
        }

        writer.endArray();
    }
}
