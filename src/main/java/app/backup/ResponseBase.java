package app.backup;

import java.io.IOException;
import java.io.InputStream;

/** The low-level response of an HTTP transport, wrapped by AppFiles. */
public abstract class ResponseBase {
    public abstract int getStatusCode();
    /** The whole status line ("HTTP/1.1 200 OK"), or null. */
    public abstract String getStatusLine();
    public abstract String getReasonPhrase();
    public abstract String getContentType();
    public abstract String getContentEncoding();
    /** The body, or null without one. */
    public abstract InputStream openStream() throws IOException;
    public abstract int getHeaderCount();
    public abstract String getHeaderName(int index);
    public abstract String getHeaderValue(int index);
}
