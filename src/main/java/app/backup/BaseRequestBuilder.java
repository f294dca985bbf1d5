package app.backup;

/** DELETE of a Box item. */
public abstract class BaseRequestBuilder<R extends BaseRequestBuilder<R>> extends ApiRequest<BoxObject, R> {
    public BaseRequestBuilder(String id, String url, AuthRequest session) {
        super(BoxObject.class, url, session);
        method = HttpMethod.DELETE;
    }
}
