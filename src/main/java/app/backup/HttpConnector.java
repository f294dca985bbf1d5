package app.backup;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

abstract public class HttpConnector {

    /** Known HTTP methods, sorted for binary search. */
    private static final String[] METHODS =
            {"DELETE", "GET", "POST", "PUT"};
    public static final Logger LOGGER =
            Logger.getLogger(HttpConnector.class.getName());
    static {
        // Keeps binarySearch valid even if entries are later added out of order.
        Arrays.sort(METHODS);
    }

    /**
     * Opens an HTTP connection using the specified URL and method.
     */
    public abstract HttpRequest2 open(String urlString, String method)
            throws IOException;

    /**
     * Is the specified method one of the known methods?
     */
    public boolean isKnownMethod(String method) {
        // Exact, case-sensitive match, so "get" is not known. A null method throws
        // NullPointerException.
        return Arrays.binarySearch(METHODS, method) >= 0;
    }
}
