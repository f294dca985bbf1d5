package app.backup;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Http entity with the specified content length.
 */
final class LengthedHttpEntity extends AbstractHttpEntity {
    private final long contentLength;

    private final BodyWriter2 content;

    /**
     * Constructs with the content length and the body writer.
     * @param length  content length
     * @param bodyWriter  body writer, wrapped before it is stored
     */
    LengthedHttpEntity(long length, BodyWriter2 bodyWriter) {
        contentLength = length;
        // The writer is stored wrapped, and the length is kept as given without any check against
        // the body.
        content = StreamUtils.Codec.wrap(bodyWriter);
    }
}
