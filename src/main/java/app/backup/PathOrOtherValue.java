/*
 * Tagged union of a path value or the catch-all OTHER, with its JSON serializer. A path is written
 * as one object holding ".tag":"path" with the path value's own fields inlined beside it. OTHER is
 * written as the bare string "other". Reading accepts the object or bare-string form and turns any
 * unknown tag into OTHER. Only ofPath and the OTHER constant create instances, so a PATH value
 * always has a non-null payload.
 */
package app.backup;

import java.io.IOException;
import java.util.Arrays;

public final class PathOrOtherValue {
    /**
     * Shared instance with a null payload; returned for every unrecognized tag.
     */
    public static final PathOrOtherValue OTHER;
    /**
     * Package-private so the nested Serializer can switch on it directly.
     */
    final Tag tag;
    private final PathValue value;

    public enum Tag {
        PATH,
        OTHER
    }

    /**
     * Stateless, so the single INSTANCE serves all reads and writes.
     */
    static final class Serializer extends TypeSerializer {
        public static final Serializer INSTANCE = new Serializer();

        Serializer() {
        }

        @Override
        public final void serialize(Object value, JsonGenerator g) throws IOException {
            PathOrOtherValue obj = (PathOrOtherValue) value;
            switch (obj.tag) {
                case PATH:
                    g.writeStartObject();
                    if ("path" != null) {
                        g.writeStringField(".tag", "path");
                    }
                    // The payload is written inside the already open object with no field name, so
                    // its fields sit beside ".tag"; example: {".tag":"path",...path fields...}.
                    PathValue.Serializer.INSTANCE.serialize(obj.value, g, true);
                    g.writeEndObject();
                    return;
                default:
                    // Reached only for OTHER, written in collapsed string form.
                    g.writeString("other");
                    return;
            }
        }

        /**
         * The parser must sit on the value's first token and is left on the token after it; the
         * string "other" or an object with an unknown tag both give OTHER.
         */
        @Override
        public final Object deserialize(JsonParser p) {
            boolean collapsed;
            String tag;
            PathOrOtherValue value;
            try {
                if (p.getCurrentToken() == JsonToken.VALUE_STRING) {
                    collapsed = true;
                    tag = getStringValue(p);
                    p.nextToken();
                } else {
                    collapsed = false;
                    if (p.getCurrentToken() == JsonToken.START_OBJECT) {
                        p.nextToken();
                        // tag is null when the object lacks a leading tag field, which is rejected
                        // below.
                        tag = readTagField(p);
                    } else {
                        throw new ApiException4(p, "expected object value.");
                    }
                }
                if (tag == null) {
                    throw new ApiException4(p, "Required field missing: .tag");
                } else if ("path".equals(tag)) {
                    // Unlike a nested payload, no field name is expected: the path's fields are
                    // read from the same object that held ".tag".
                    value = PathOrOtherValue.ofPath(PathValue.Serializer.INSTANCE.deserialize(p, true));
                } else {
                    value = PathOrOtherValue.OTHER;
                }
                // Only the object form has remaining fields and a closing brace; extra fields are
                // skipped before it is checked.
                if (!collapsed) {
                    skipFields(p);
                    if (p.getCurrentToken() == JsonToken.END_OBJECT) {
                        p.nextToken();
                    } else {
                        throw new ApiException4(p, "expected end of object value.");
                    }
                }
                return value;
            } catch (Throwable th) {
                // rethrow always throws, so this statement only satisfies the compiler; failures
                // propagate unchanged.
                throw rethrow(th);
            }
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Built once at class load; all OTHER values share it.
        OTHER = new PathOrOtherValue(Tag.OTHER, null);
    }

    private PathOrOtherValue(Tag tag, PathValue value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * Rejects null so a PATH value always carries a payload.
     */
    public static PathOrOtherValue ofPath(PathValue value) {
        if (value != null) {
            return new PathOrOtherValue(Tag.PATH, value);
        }
        throw new IllegalArgumentException("Value is null");
    }

    public final boolean isPath() {
        return this.tag == Tag.PATH;
    }

    /**
     * Throws IllegalStateException naming the actual tag when the value is OTHER; check isPath
     * first.
     */
    public final PathValue getPath() {
        if (this.tag == Tag.PATH) {
            return this.value;
        }
        throw new IllegalStateException("Invalid tag: required Tag.PATH, but was Tag."
                + this.tag.name());
    }

    /**
     * Equal when tags match and, for PATH, the payloads are the same object or equal; any two
     * OTHER values are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PathOrOtherValue)) {
            return false;
        }
        PathOrOtherValue other = (PathOrOtherValue) obj;
        if (this.tag != other.tag) {
            return false;
        }
        switch (this.tag) {
            case PATH:
                // value cannot be null here, because only ofPath creates this tag and it rejects
                // null.
                if (this.value == other.value || this.value.equals(other.value)) {
                    return true;
                }
                return false;
            case OTHER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Hashes the tag and the payload, null included, so equal values give equal hashes.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.tag, this.value});
    }

    /**
     * Returns the serializer's JSON form, for example "other" for OTHER.
     */
    @Override
    public final String toString() {
        return Serializer.INSTANCE.serialize(this, false);
    }
}
