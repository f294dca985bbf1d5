package app.backup;

import java.io.OutputStream;

/** Download of a file's content into an output stream, with progress; the stream is closed at the end. */
public abstract class BaseUploadRequest<E extends BoxObject, R extends BaseUploadRequest<E, R>> extends ApiRequest<E, R> {
    private final OutputStream out;

    public BaseUploadRequest(Class<E> type, OutputStream out, String url, AuthRequest session) {
        super(type, url, session);
        this.out = out;
    }

    public final R setProgressListener(AuthWebView.ProgressListener listener) {
        progressListener = listener;
        return (R) this;
    }

    @Override
    protected final E onResponse(BoxResponse response) throws Exception {
        try {
            Utils2.copyStream(response.connection.getInputStream(), progressListener == null ? out
                    : new ProgressOutputStream(out, progressListener, response.connection.getContentLength()));
        } finally {
            out.close();
        }
        return type.newInstance();
    }
}
