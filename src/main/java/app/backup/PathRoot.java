/*
 * Holds one optional path_root string, with a nested serializer that writes it to JSON and reads
 * it back. serialize emits the field only when the value is non-null, and deserialize rebuilds a
 * PathRoot from a matching object. equals, hashCode and toString all rest on that single field,
 * and toString goes through the serializer.
 */
package app.backup;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds an optional {@code path_root} value and its JSON serializer.
 */
public final class PathRoot {
    /**
     * Leaves pathRoot null, so serializing the object writes no path_root field.
     */
    public PathRoot() {
        this((String)null);
    }

    /**
     * @param pathRoot
     *            value written as {@code path_root}, may be {@code null}.
     * 
     * @see #PathRoot()
     */
    public PathRoot(String pathRoot) {
        this.pathRoot = pathRoot;
    }

    /** Serializer for {@link PathRoot}. */
    public static final class PathRootSerializer extends JsonSerializer {
        /** Singleton instance. */
        public static final PathRootSerializer INSTANCE = new PathRootSerializer();

        @Override
        public final Object deserializeValue(JsonParser jp, boolean collapsed)
                throws IOException, JsonParseException {
            return deserialize(jp, collapsed);
        }

        @Override
        public final void serialize(Object value, JsonGenerator jgen, boolean collapse)
                throws IOException {
            serialize((PathRoot) value, jgen, collapse);
        }

        /**
         * With collapse true the braces are left out, so the field can be written inside an
         * enclosing object. A null pathRoot produces no field, which gives {} when the output is
         * not collapsed.
         */
        public final void serialize(PathRoot parameters, JsonGenerator jgen, boolean collapse)
                throws IOException {
            if (!collapse) {
                jgen.writeStartObject();
            }

            if (parameters.pathRoot != null) {
                jgen.writeFieldName("path_root");
                new BooleanCodec.CodecAdapter<String>(BooleanCodec.StringCodec.INSTANCE).write(parameters.pathRoot, jgen);
            }

            if (!collapse) {
                jgen.writeEndObject();
            }
        }

        /**
         * Input that is not collapsed must start at START_OBJECT. The parser then advances and
         * passes the next token to readTypeTag, and any non-null tag is rejected.
         */
        public final PathRoot deserialize(JsonParser jp, boolean collapsed)
                throws IOException, JsonParseException {
            String pathRoot = null;

            String tag = null;
            if (!collapsed) {
                if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                    throw new ApiException4(jp, "expected object value.");
                }

                jp.nextToken();
                tag = readTypeTag(jp);
            }

            if (tag != null) {
                throw new ApiException4(jp, "No subtype found that matches tag: \"" + tag + "\"");
            }

            // Consumes fields until a token that is not a field name. Unknown fields are skipped
            // along with their children, and a repeated path_root keeps the last value, so
            // {"path_root":"a","x":1,"path_root":"b"} yields b.
            while (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                String field = jp.getCurrentName();
                jp.nextToken();

                if ("path_root".equals(field)) {
                    pathRoot = new BooleanCodec.CodecAdapter<String>(BooleanCodec.StringCodec.INSTANCE).read(jp);
                } else {
                    skipChildren(jp);
                }
            }

            PathRoot parameters = new PathRoot(pathRoot);

            // The closing END_OBJECT is required and then consumed, which leaves the parser on the
            // token after the object.
            if (!collapsed) {
                if (jp.getCurrentToken() != JsonToken.END_OBJECT) {
                    throw new ApiException4(jp, "expected end of object value.");
                }
                jp.nextToken();
            }

            return parameters;
        }
    }

    protected final String pathRoot;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        else if (obj == null || obj.getClass() != getClass()) return false;
        else {
            PathRoot other = (PathRoot)obj;
            // Null-safe comparison: two null values are equal, and a null never equals a non-null
            // value.
            return pathRoot == other.pathRoot || pathRoot != null && pathRoot.equals(other.pathRoot);
        }
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: a null pathRoot hashes to 31, the result for a one-element array
        // holding null.
        return Arrays.hashCode(new Object[] {pathRoot});
    }

    @Override
    public final String toString() {
        // Uses output that is not collapsed, so the string includes the enclosing braces.
        return PathRootSerializer.INSTANCE.toJsonString(this, false);
    }

}
