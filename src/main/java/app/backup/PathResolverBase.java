package app.backup;

/** Base of the Box API groups: the session and the API (basePath) and upload (baseUrl) roots. */
public class PathResolverBase {
    public final AuthRequest session;
    public final String basePath = BoxConfig.apiUrl + "/2.0";
    public final String baseUrl = BoxConfig.uploadUrl;

    public PathResolverBase(AuthRequest session) {
        this.session = session;
    }
}
