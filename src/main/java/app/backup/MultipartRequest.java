package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/** A multipart/form-data request: a file part plus form fields, written by AbstractUploadRequest. */
public final class MultipartRequest extends HttpRequest3 {
    static final Logger LOGGER = Logger.getLogger(MultipartRequest.class.getName());
    private static final String BOUNDARY = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

    final Map formFields = new LinkedHashMap();
    final StringBuilder body = new StringBuilder();
    InputStream inputStream;
    OutputStream outputStream;
    String fileName;
    long contentLength;
    boolean firstPart = true;

    public MultipartRequest(URL url, ApiRequest.HttpMethod method, AuthWebView.ProgressListener listener) throws IOException {
        super(url, method, listener);
        addHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    /** Starts a part: boundary, Content-Disposition with the given attributes, optional type. */
    void writeHeaders(String[][] attributes, String contentType) throws IOException {
        if (!firstPart) write("\r\n");
        firstPart = false;
        write("--" + BOUNDARY + "\r\nContent-Disposition: form-data");
        for (String[] a : attributes) write("; " + a[0] + "=\"" + a[1] + "\"");
        if (contentType != null) write("\r\nContent-Type: " + contentType);
        write("\r\n\r\n");
    }

    void write(String text) throws IOException {
        outputStream.write(text.getBytes("UTF-8"));
    }
}
