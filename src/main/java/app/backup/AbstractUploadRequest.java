/*
 * Uploads a stream to the remote API as a multipart POST and turns the reply into one parsed
 * object. execute runs sendAndParse, which calls sendRequest. sendRequest gets a prepared
 * MultipartRequest from buildConnection, which subclasses may override to add form fields. It then
 * streams the file part, writes those fields and closes the body. The reply is checked for a 2xx
 * status and parsed as an item collection whose first element is returned. Every failure reaches
 * the response handler's handleError before it is rethrown.
 */
package app.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public abstract class AbstractUploadRequest<E extends BoxObject, R extends ApiRequest<E, R>> extends ApiRequest<E, R> {
    String fileName;
    InputStream stream;

    /**
     * The method is fixed to POST and the file name starts empty, so the file part carries an
     * empty filename unless a subclass sets one.
     */
    public AbstractUploadRequest(Class<E> clazz, InputStream inputStream, String url, AuthRequest session) {
        super(clazz, url, session);
        this.method = HttpMethod.POST;
        this.stream = inputStream;
        this.fileName = "";
    }

    /**
     * An ApiException is passed on unchanged; any other exception is wrapped as a network error.
     * In both cases the handler is told before the caller gets the exception, and response may
     * still be null if the failure came before a reply was read.
     */
    private ApiException wrapError(ResponseHandler responseHandler, BoxResponse response, Exception e) {
        ApiException error;
        if (e instanceof ApiException) {
            error = (ApiException) e;
        } else {
            error = new ApiException("Couldn't connect to the Box API due to a network error.", e);
        }
        responseHandler.handleError(this, response, error);
        return error;
    }

    /**
     * Status 201 passes the range check. A 404 throws "An error occurred while sending the request
     * (404)", and the catch below then routes it through wrapError. The response handler is read
     * once at the start, so the same handler sees both the parse and any error.
     */
    public final E sendAndParse() throws ApiException {
        BoxResponse response = null;
        ResponseHandler responseHandler = this.responseHandler;
        try {
            HttpRequest3 request = sendRequest();
            response = new BoxResponse(request.getConnection());
            response.read();
            if (response.statusCode < 200 || response.statusCode >= 300) {
                throw new ApiException(String.format(Locale.ENGLISH, "An error occurred while sending the request (%s)", new Object[]{Integer.valueOf(response.statusCode)}), response);
            }
            // The reply is parsed as an ItemCollection and only its first element is returned, so
            // an empty collection makes toArray()[0] throw.
            return (E) responseHandler.parse(ItemCollection.class, response).toArray()[0];
        } catch (IOException e) {
            throw wrapError(responseHandler, response, e);
        } catch (InstantiationException e) {
            throw wrapError(responseHandler, response, e);
        } catch (IllegalAccessException e) {
            throw wrapError(responseHandler, response, e);
        } catch (ApiException e) {
            throw wrapError(responseHandler, response, e);
        }
    }

    /**
     * Sets up the connection and headers through the base prepareRequest, then hands the stream
     * and file name to the request. The request body is written later, in sendRequest.
     */
    protected MultipartRequest buildConnection() throws IOException {
        URL url = getUrl();
        MultipartRequest request = new MultipartRequest(url, method, progressListener);
        super.prepareRequest(request);
        InputStream in;
        if (this.stream != null) {
            in = this.stream;
        } else {
            in = new FileInputStream((File) null);
        }
        String fileName = this.fileName;
        long requestSize = 0;
        request.inputStream = in;
        request.fileName = fileName;
        request.contentLength = requestSize;
        return request;
    }

    /**
     * Returns this request typed as R so calls can be chained on the concrete subclass.
     */
    public final R setProgressListener(AuthWebView.ProgressListener listener) {
        this.progressListener = listener;
        return (R) this;
    }

    @Override
    protected final void prepareRequest(HttpRequest3 request) {
        super.prepareRequest(request);
    }

    @Override
    public final E execute() throws ApiException {
        return sendAndParse();
    }

    /**
     * The order of writes is fixed: the file part header, then the raw bytes, then one part per
     * form field, then the closing boundary. Form fields added in buildConnection therefore always
     * come after the file.
     */
    @Override
    protected final HttpRequest3 sendRequest() throws IOException, ApiException {
        MultipartRequest request = buildConnection();
        HttpURLConnection connection = request.connection;
        AuthWebView.ProgressListener listener = progressListener;
        try {
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a known length. This has to be set before getOutputStream opens the connection.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            request.outputStream = connection.getOutputStream();
            // Writes the file part header: its disposition name is "filename", it carries the file
            // name, and its type is application/octet-stream.
            request.writeHeaders(new String[][]{new String[]{"name", "filename"}, new String[]{"filename", request.fileName}}, "application/octet-stream");
            OutputStream out = request.outputStream;
            if (listener != null) {
                out = new ProgressOutputStream(request.outputStream, listener, 0L);
            }
            // Copies in 8192-byte reads until read returns -1. Only these bytes go through the
            // progress stream, so the listener counts file data and not headers or fields.
            byte[] readBytes = new byte[8192];
            int nRead = request.inputStream.read(readBytes);
            while (nRead != -1) {
                out.write(readBytes, 0, nRead);
                nRead = request.inputStream.read(readBytes);
            }
            // The body kept for FINE logging gets a placeholder rather than the file bytes.
            if (MultipartRequest.LOGGER.isLoggable(Level.FINE)) {
                request.body.append("<File Contents Omitted>");
            }
            // Each form field becomes its own part with only a name header, followed by its value.
            for (Map.Entry entry : (Set<Map.Entry>) request.formFields.entrySet()) {
                request.writeHeaders(new String[][]{new String[]{"name", (String) entry.getKey()}}, null);
                request.write((String) entry.getValue());
            }
            // The closing boundary is a CRLF unless no part was written, then "--", the
            // boundary string and "--".
            if (!request.firstPart) {
                request.write("\r\n");
            }
            request.firstPart = false;
            request.write("--");
            request.write("da39a3ee5e6b4b0d3255bfef95601890afd80709");
            request.write("--");
            return request;
        } catch (IOException e) {
            throw new ApiException("Couldn't connect to the Box API due to a network error.", e);
        }
    }
}
