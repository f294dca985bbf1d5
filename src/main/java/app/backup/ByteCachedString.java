/*
 * Wraps a non-null String and keeps its UTF-8 bytes, encoded by Utf8Encoder on first request.
 * Serialization writes only the string with writeUTF; readObject parks it in a transient field and
 * readResolve builds a new instance from it, so the byte cache starts empty after deserialization.
 */
package app.backup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// A string value that caches its encoded bytes.
public final class ByteCachedString implements TextValue, Serializable {

    private String value;
    private transient String deserialized;
    private byte[] utf8Bytes;

    public ByteCachedString(String value) {
        if (value == null) {
            throw new IllegalStateException("Null String illegal for SerializedString");
        }
        this.value = value;
    }

    private void readObject(ObjectInputStream in) throws IOException {
        this.deserialized = in.readUTF();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeUTF throws when the encoded string exceeds 65535 bytes, so longer values cannot be
        // serialized.
        out.writeUTF(value);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if ((o == null) || (o.getClass() != getClass())) {
            return false;
        }

        ByteCachedString other = (ByteCachedString) o;

        return value.equals(other.value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    protected final Object readResolve() {
        return new ByteCachedString(deserialized);
    }

    @Override
    public final String toString() {
        return value;
    }

    @Override
    public final String getValue() {
        return value;
    }

    @Override
    public final byte[] asUtf8Bytes() {
        // A null cache means no encoding yet; the encoded array is stored and the same array
        // returned on later calls.
        byte[] result = utf8Bytes;
        if (result == null) {
            result = Utf8Encoder.getInstance().encode(value);
            utf8Bytes = result;
        }
        return result;
    }
}
