/*
 * Adapts an Apache HttpClient request to HttpRequest2: headers and timeouts are written straight
 * onto the wrapped request as they are set, and execute attaches any pending body as an entity,
 * runs the request through the client and wraps the reply in ApacheHttpResponse. The body fields
 * (content, contentLength, contentEncoding, contentType) are inherited, so they must be set before
 * execute is called.
 */
package app.backup;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class ApacheHttpRequest extends HttpRequest2 {

    private final HttpClient client;
    private final HttpRequestBase request;

    ApacheHttpRequest(HttpClient client, HttpRequestBase request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public final ResponseBase execute() throws IOException {
        // A body is attached only when a length was set; a method that cannot carry an entity,
        // such as GET, fails this check rather than having its body dropped.
        if (contentLength != null) {
            Utils.Checks.checkArgument(request instanceof HttpEntityEnclosingRequest,
                "Apache HTTP client does not support %s requests with content.",
                new Object[]{request.getRequestLine().getMethod()});
            LengthedHttpEntity entity = new LengthedHttpEntity(content, contentLength);
            entity.setContentEncoding(contentEncoding);
            entity.setContentType(contentType);
            ((HttpEntityEnclosingRequest) request).setEntity(entity);
        }
        return new ApacheHttpResponse(request, client.execute(request));
    }

    @Override
    public final void setTimeouts(int connectTimeout, int readTimeout) {
        HttpParams params = request.getParams();
        // The connect timeout also bounds the wait for a pooled connection from the connection
        // manager, while the read timeout becomes the socket timeout.
        ConnManagerParams.setTimeout(params, connectTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
    }

    @Override
    public final void addHeader(String name, String value) {
        request.addHeader(name, value);
    }
}
