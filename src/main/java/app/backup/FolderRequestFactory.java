package app.backup;

public final class FolderRequestFactory extends PathResolverBase {
    public FolderRequestFactory(AuthRequest authRequest) {
        super(authRequest);
    }

    public final ServiceHub.CreateItemRequest createFolderRequest(String str, String str2) {
        // The URL is basePath with "/folders" appended, e.g. "X" becomes "X/folders".
        return new ServiceHub.CreateItemRequest(str, str2, String.format("%s/folders", new Object[]{basePath}), session);
    }
}
