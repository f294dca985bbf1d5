/*
 * Snapshots a connection's status code, message and headers at construction and serves them
 * through ResponseBase accessors. Headers are flattened into two parallel lists with one entry per
 * value. The same index therefore selects a matching name and value in getHeaderName and
 * getHeaderValue. The status line, content type, encoding and body stream are read live from the
 * connection on each call, and disconnect releases it.
 */
package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps an {@link HttpURLConnection} as a {@link ResponseBase}.
 */
final class  HttpUrlResponse extends ResponseBase
{
    private final HttpURLConnection connection;
    private final int statusCode;
    private final String statusMessage;
    /**
     * headerNames and headerValues always have equal length; index i in each forms one header
     * pair.
     */
    private final ArrayList<String> headerNames = new ArrayList<String>();
    private final ArrayList<String> headerValues = new ArrayList<String>();

    HttpUrlResponse (final HttpURLConnection connection) throws IOException
    {
        this.connection = connection;
        // getResponseCode connects if needed and throws IOException on failure, so construction
        // fails instead of producing a partial response.
        final int code = connection.getResponseCode();
        this.statusCode = code == -1 ? 0 : code; // -1 means no valid response code.
        this.statusMessage = connection.getResponseMessage();

        final List<String> names = this.headerNames;
        final List<String> values = this.headerValues;
        // Entries with a null key, which carry the status line, are skipped, as are null values; a
        // header sent with two values adds two pairs in list order.
        for (final Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            final String name = entry.getKey();
            if (name != null) {
                for (final String value : entry.getValue()) {
                    if (value != null) {
                        names.add(name);
                        values.add(value);
                    }
                }
            }
        }
    }

    @Override
    public final int getStatusCode ()
    {
        return this.statusCode;
    }

    @Override
    public final String getStatusLine ()
    {
        // Header field 0 is only returned when it looks like an HTTP/1.x status line.
        final String statusLine = this.connection.getHeaderField (0);
        return statusLine == null || !statusLine.startsWith ("HTTP/1.") ? null : statusLine;
    }

    @Override
    public final int getHeaderCount ()
    {
        return this.headerNames.size();
    }

    @Override
    public final String getHeaderName (int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to getHeaderCount() - 1.
        return this.headerNames.get (index);
    }

    @Override
    public final String getHeaderValue (int index)
    {
        return this.headerValues.get (index);
    }

    @Override
    public final String getStatusMessage ()
    {
        return this.statusMessage;
    }

    @Override
    public final void disconnect ()
    {
        this.connection.disconnect();
    }

    @Override
    public final String getContentType ()
    {
        return this.connection.getHeaderField ("Content-Type");
    }

    @Override
    public final String getContentEncoding ()
    {
        return this.connection.getContentEncoding();
    }

    @Override
    public final InputStream getInputStream ()
    {
        final HttpURLConnection conn = this.connection;
        // For error statuses such as 404, getInputStream throws, so the error body stream is
        // returned instead; that may be null when the server sent no body.
        try {
            return conn.getInputStream();
        } catch (IOException e) {
            return conn.getErrorStream();
        }
    }
}
