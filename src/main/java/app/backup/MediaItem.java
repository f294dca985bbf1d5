/*
 * Holds media metadata (dimensions, location, time taken) with field-wise equality, plus a JSON
 * serializer that also dispatches to the Photo and Video subtypes. Reading looks for a type tag in
 * the object: no tag gives a plain MediaItem, while the photo and video tags hand the rest of the
 * object to those subtypes' serializers. Writing dispatches on the runtime class in the same way,
 * and toString renders the JSON form through the shared INSTANCE.
 */
package app.backup;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class MediaItem {
    protected final Date timeTaken;
    protected final Location location;
    protected final Dimensions dimensions;

    /**
     * All three fields are null, so every item built this way equals every other one.
     */
    public MediaItem() {
        this(null, null, null);
    }

    /**
     * The date is cut down to whole seconds, so an instant at 12345 ms is stored as 12000 ms and
     * items that differ only in milliseconds are equal; a null date stays null.
     */
    public MediaItem(Dimensions dimensions, Location location, Date timeTaken) {
        this.dimensions = dimensions;
        this.location = location;
        // Truncate to whole seconds.
        this.timeTaken = (timeTaken == null ? null
               : new Date(timeTaken.getTime() - (timeTaken.getTime() % 1000)));
    }

    public boolean equals(Object that) {
        if (that == this) {
            return true;
        } else if (that != null && that.getClass().equals(this.getClass())) {
            final MediaItem other = (MediaItem) that;
            // Each field matches when both sides are the same reference, including both null, or
            // when equals says so.
            return (dimensions == other.dimensions
                       || (dimensions != null && dimensions.equals(other.dimensions)))
                    && (location == other.location
                       || (location != null && location.equals(other.location)))
                    && (timeTaken == other.timeTaken
                       || (timeTaken != null && timeTaken.equals(other.timeTaken)));
        }
        return false;
    }

    public int hashCode() {
        // Hashes the same three fields that equals compares, null-tolerant, so equal items hash
        // alike.
        return Arrays.hashCode(new Object[]{ dimensions, location, timeTaken });
    }

    public String toString() {
        return MediaItemSerializer.INSTANCE.serialize(this, false);
    }

    static final class MediaItemSerializer extends JsonSerializer {

        public static final MediaItemSerializer INSTANCE = new MediaItemSerializer();

        /**
         * When expectedType is true the caller has already consumed the opening brace and the type
         * tag and the parser sits on the first field; when false the parser must be on
         * START_OBJECT, and this method reads the tag and the closing brace itself.
         */
        private MediaItem readMediaItem(JsonReader parser, boolean expectedType) throws IOException {
            MediaItem result;
            String typeVal = null;
            if (!expectedType) {
                if (parser.currentToken() != JsonToken.START_OBJECT) {
                    throw new ApiException4(parser, "expected object value.");
                }
                parser.nextToken();
                typeVal = readTypeTag(parser);
                // An empty tag is handled as no tag at all, which yields a plain MediaItem.
                if ("".equals(typeVal)) {
                    typeVal = null;
                }
            }
            if (typeVal == null) {
                Dimensions dimensions = null;
                Location location = null;
                Date timeTaken = null;
                // Reads fields until the parser stops on a FIELD_NAME token, which is the end of
                // the object; unknown keys are skipped so extra fields do not fail parsing, and
                // absent fields stay null.
                while (parser.currentToken() == JsonToken.FIELD_NAME) {
                    String field = parser.currentName();
                    parser.nextToken();
                    if ("dimensions".equals(field)) {
                        Dimensions.Serializer ser = Dimensions.Serializer.INSTANCE;
                        dimensions = (Dimensions) new Serializers.ObjectSerializer<>(ser).deserialize(parser);
                    } else if ("location".equals(field)) {
                        Location.Serializer ser = Location.Serializer.INSTANCE;
                        location = (Location) new Serializers.ObjectSerializer<>(ser).deserialize(parser);
                    } else if ("time_taken".equals(field)) {
                        Serializers.DateSerializer ser = Serializers.DateSerializer.INSTANCE;
                        timeTaken = (Date) new Serializers.TypedSerializer<>(ser).deserialize(parser);
                    } else {
                        skipValue(parser);
                    }
                }
                result = new MediaItem(dimensions, location, timeTaken);
            } else if ("".equals(typeVal)) {
                result = INSTANCE.readMediaItem(parser, true);
            } else if ("photo".equals(typeVal)) {
                Photo.Serializer ser = Photo.Serializer.INSTANCE;
                // Called with true because the tag and opening brace have already been consumed
                // here.
                result = ser.readMediaItem(parser, true);
            } else if ("video".equals(typeVal)) {
                Video.Serializer ser = Video.Serializer.INSTANCE;
                result = ser.readMediaItem(parser, true);
            } else {
                // A tag naming no known subtype is an error rather than falling back to a plain
                // MediaItem.
                throw new ApiException4(
                    parser, "No subtype found that matches tag: \"" + typeVal + "\"");
            }
            // Only the call that opened the object checks and consumes its closing brace.
            if (!expectedType) {
                if (parser.currentToken() != JsonToken.END_OBJECT) {
                    throw new ApiException4(parser, "expected end of object value.");
                }
                parser.nextToken();
            }
            return (MediaItem) result;
        }

        public final Object deserialize(JsonReader parser, boolean expectedType) throws IOException {
            return readMediaItem(parser, expectedType);
        }

        /**
         * With writeType true the braces are left out, so the fields go into an object the caller
         * has already opened; the flag is passed on unchanged to the subtype serializers.
         */
        public final void serialize(Object item, JsonWriter writer, boolean writeType)
          throws IOException {
            MediaItem mediaitem = (MediaItem) item;
            if (mediaitem instanceof Photo) {
                Photo.Serializer ser = Photo.Serializer.INSTANCE;
                ser.serialize((Photo) mediaitem, writer, writeType);
            } else if (mediaitem instanceof Video) {
                Video.Serializer ser = Video.Serializer.INSTANCE;
                ser.serialize((Video) mediaitem, writer, writeType);
            } else {
                if (!writeType) {
                    writer.writeStartObject();
                }
                // Null fields are omitted rather than written as null, and the reader leaves an
                // absent field null, so they round-trip.
                if (mediaitem.dimensions != null) {
                    writer.writeFieldName("dimensions");
                    Dimensions.Serializer ser = Dimensions.Serializer.INSTANCE;
                    new Serializers.ObjectSerializer<>(ser).serialize(mediaitem.dimensions, writer);
                }
                if (mediaitem.location != null) {
                    writer.writeFieldName("location");
                    Location.Serializer ser = Location.Serializer.INSTANCE;
                    new Serializers.ObjectSerializer<>(ser).serialize(mediaitem.location, writer);
                }
                if (mediaitem.timeTaken != null) {
                    writer.writeFieldName("time_taken");
                    Serializers.DateSerializer ser = Serializers.DateSerializer.INSTANCE;
                    new Serializers.TypedSerializer<>(ser).serialize(mediaitem.timeTaken, writer);
                }
                if (!writeType) {
                    writer.writeEndObject();
                }
            }
        }
    }
}
