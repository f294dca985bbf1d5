/*
 * Immutable JSON string value: holds a non-null String, compares and hashes by its content, and
 * writes itself through JsonWriter.writeString.
 */
package app.backup;

import java.io.IOException;

public final class StringValue extends JsonValue {

    private final String value;

    public StringValue(final String value) {
        // Rejecting null here keeps equals, hashCode and asString free of null checks.
        if (value == null) {
            throw new NullPointerException("string is null");
        }
        this.value = value;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class comparison means only another StringValue with the same text is equal;
        // hashCode uses the same text, so the two methods agree.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final StringValue other = (StringValue) obj;
        return this.value.equals(other.value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    final void write(final JsonWriter writer) throws IOException {
        writer.writeString(this.value);
    }

    @Override
    public final String asString() {
        return this.value;
    }
}
