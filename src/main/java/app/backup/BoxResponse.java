package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The status and body of an HTTP answer from Box. */
public final class BoxResponse {
    final HttpURLConnection connection;
    public int statusCode;
    public String body = "";

    public BoxResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        statusCode = connection.getResponseCode();
    }

    /** Reads the whole body (the error body for a failure status) as UTF-8 text. */
    public void read() throws IOException {
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Utils2.copyStream(in, out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        body = out.toString("UTF-8");
    }
}
