package app.backup;

import java.io.OutputStream;

/**
 * HTTP content that writes an object as JSON, wrapped in an object under {@link #header} when it is set.
 */
public final class ObjectStreamBody extends BodyWriter {
    private final u3c4 serializer;
    private final Object value;
    public String header;

    /**
     * Both serializer and object are required, and checkNotNull rejects null for either.
     */
    public ObjectStreamBody(final u3c4 serializer, final Object object) {
        super(JsonContentType.JSON_CONTENT_TYPE);
        this.serializer = Validations.Codec.checkNotNull(serializer);
        this.value = Validations.Codec.checkNotNull(object);
    }

    @Override
    public final void writeTo(final OutputStream outputStream) {
        // The generator writes using this body's encoding.
        final u413 jsonGenerator = this.serializer.ˊ(outputStream, this.getEncoding());
        // With header set the output is {header: value}; without it the value is written alone.
        if (header != null) {
            jsonGenerator.ʻ();
            jsonGenerator.ˊ(header);
        }
        jsonGenerator.ˊ(false, this.value);
        if (header != null) {
            jsonGenerator.ˎ();
        }
        jsonGenerator.ˊ();
    }
}
