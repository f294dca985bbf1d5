/*
 * Tagged union holding either a lookup value, a write value, or the catch-all OTHER, with a JSON
 * serializer for its wire form. A tagged value is written as an object with a ".tag" field plus a
 * field named after the tag that holds the nested value. OTHER is written as the bare string
 * "other". Reading accepts both the object form and the bare-string form and maps unknown tags to
 * OTHER. Instances come only from ofLookup, ofWrite or the OTHER constant, so the PATH_LOOKUP and
 * PATH_WRITE tags each carry exactly one non-null payload, and OTHER carries none.
 */
package app.backup;

import java.io.IOException;
import java.util.Arrays;

public final class PathLookupOrWriteValue {
    /**
     * Single shared instance with both payloads null; the deserializer returns it for any
     * unrecognized tag.
     */
    public static final PathLookupOrWriteValue OTHER;
    /**
     * Package-private so the nested Serializer can switch on it directly.
     */
    final Tag tag;
    private final LookupValue lookupPath;
    private final WriteValue writePath;

    public enum Tag {
        PATH_LOOKUP,
        PATH_WRITE,
        OTHER
    }

    /**
     * Stateless, so the single INSTANCE is shared for every read and write.
     */
    static final class Serializer extends TypeSerializer {
        public static final Serializer INSTANCE = new Serializer();

        Serializer() {
        }

        /**
         * Example: a lookup value becomes {".tag":"path_lookup","path_lookup":{...}}, with the
         * nested object written by LookupValue's serializer.
         */
        @Override
        public final void serialize(Object value, JsonGenerator g) throws IOException {
            PathLookupOrWriteValue obj = (PathLookupOrWriteValue) value;
            switch (obj.tag) {
                case PATH_LOOKUP:
                    g.writeStartObject();
                    if ("path_lookup" != null) {
                        g.writeStringField(".tag", "path_lookup");
                    }
                    g.writeFieldName("path_lookup");
                    LookupValue.Serializer.INSTANCE.serialize(obj.lookupPath, g);
                    g.writeEndObject();
                    return;
                case PATH_WRITE:
                    g.writeStartObject();
                    if ("path_write" != null) {
                        g.writeStringField(".tag", "path_write");
                    }
                    g.writeFieldName("path_write");
                    WriteValue.Serializer.INSTANCE.serialize(obj.writePath, g);
                    g.writeEndObject();
                    return;
                default:
                    // Reached only for OTHER, which has no payload and is written in collapsed
                    // string form.
                    g.writeString("other");
                    return;
            }
        }

        /**
         * The parser must sit on the value's first token and is left on the token after it.
         * Example: the string "other" is taken as collapsed form and gives OTHER;
         * {".tag":"path_write","path_write":{...}} reads the tag, then the named field, then the
         * nested struct.
         */
        @Override
        public final PathLookupOrWriteValue deserialize(JsonParser p) {
            boolean collapsed;
            String tag;
            PathLookupOrWriteValue value;
            try {
                if (p.getCurrentToken() == JsonToken.VALUE_STRING) {
                    collapsed = true;
                    tag = getStringValue(p);
                    p.nextToken();
                } else {
                    collapsed = false;
                    if (p.getCurrentToken() == JsonToken.START_OBJECT) {
                        p.nextToken();
                        // tag is null when the object does not begin with a tag field, which is
                        // rejected just below.
                        tag = readTagField(p);
                    } else {
                        throw new ApiException4(p, "expected object value.");
                    }
                }
                if (tag == null) {
                    throw new ApiException4(p, "Required field missing: .tag");
                } else if ("path_lookup".equals(tag)) {
                    // The payload must follow as a field named after the tag before its struct is
                    // read.
                    expectField("path_lookup", p);
                    value = PathLookupOrWriteValue.ofLookup(LookupValue.Serializer.INSTANCE.deserializeStruct(p));
                } else if ("path_write".equals(tag)) {
                    expectField("path_write", p);
                    value = PathLookupOrWriteValue.ofWrite(WriteValue.Serializer.INSTANCE.deserializeStruct(p));
                } else {
                    // Any unknown tag, in either form, becomes OTHER instead of failing, so newer
                    // tags can still be read.
                    value = PathLookupOrWriteValue.OTHER;
                }
                if (!collapsed) {
                    // Leftover fields, including the payload of an unknown tag, are skipped so the
                    // closing brace can be checked.
                    skipFields(p);
                    if (p.getCurrentToken() == JsonToken.END_OBJECT) {
                        p.nextToken();
                    } else {
                        throw new ApiException4(p, "expected end of object value.");
                    }
                }
                return value;
            } catch (Throwable th) {
                // rethrow itself throws, so this throw statement only satisfies the compiler;
                // checked and unchecked failures both propagate unchanged.
                throw rethrow(th);
            }
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Built once at class load; all OTHER values share this instance.
        OTHER = new PathLookupOrWriteValue(Tag.OTHER, null, null);
    }

    private PathLookupOrWriteValue(Tag tag, LookupValue lookupValue, WriteValue writeValue) {
        this.tag = tag;
        this.lookupPath = lookupValue;
        this.writePath = writeValue;
    }

    /**
     * Rejects null so every PATH_WRITE value has a payload.
     */
    public static PathLookupOrWriteValue ofWrite(WriteValue value) {
        if (value != null) {
            return new PathLookupOrWriteValue(Tag.PATH_WRITE, null, value);
        }
        throw new IllegalArgumentException("Value is null");
    }

    public static PathLookupOrWriteValue ofLookup(LookupValue value) {
        if (value != null) {
            return new PathLookupOrWriteValue(Tag.PATH_LOOKUP, value, null);
        }
        throw new IllegalArgumentException("Value is null");
    }

    public final boolean isLookup() {
        return this.tag == Tag.PATH_LOOKUP;
    }

    /**
     * Throws IllegalStateException naming the actual tag when called on a write or OTHER value;
     * check isLookup first.
     */
    public final LookupValue getLookup() {
        if (this.tag == Tag.PATH_LOOKUP) {
            return this.lookupPath;
        }
        throw new IllegalStateException("Invalid tag: required Tag.PATH_LOOKUP, but was Tag."
                + this.tag.name());
    }

    /**
     * Equal when tags match and, for the payload tags, the payloads are the same object or equal;
     * any two OTHER values are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean z = false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PathLookupOrWriteValue)) {
            return false;
        }
        PathLookupOrWriteValue other = (PathLookupOrWriteValue) obj;
        if (this.tag != other.tag) {
            return false;
        }
        switch (this.tag) {
            case PATH_LOOKUP:
                // lookupPath cannot be null here, because only ofLookup creates this tag and it
                // rejects null.
                if (this.lookupPath == other.lookupPath || this.lookupPath.equals(other.lookupPath)) {
                    return true;
                }
                return false;
            case PATH_WRITE:
                if (this.writePath == other.writePath || this.writePath.equals(other.writePath)) {
                    z = true;
                }
                return z;
            case OTHER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Hashes the tag and both payload slots, nulls included, so equal values give equal hashes.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.tag, this.lookupPath, this.writePath});
    }

    /**
     * Returns the serializer's JSON form, for example "other" for OTHER.
     */
    @Override
    public final String toString() {
        return Serializer.INSTANCE.serialize(this, false);
    }
}
