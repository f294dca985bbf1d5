/*
 * Builds file URLs by appending a files segment and the file name to the session's base path: base
 * "/x" with "a.txt" gives "/x/files/a.txt".
 */
package app.backup;

import java.util.Locale;

public final class FilesPathResolver extends PathResolverBase {
    public FilesPathResolver(AuthRequest session) {
        super(session);
    }

    public final String getFileUrl(String file) {
        return String.format(Locale.ENGLISH, "%s/%s", String.format(Locale.ENGLISH, "%s/files", this.basePath), file);
    }
}
