package app.backup;

import java.util.logging.Logger;

/** The logger of the HTTP layer; requests and responses are logged at CONFIG. */
public final class HttpLog {
    public static final Logger LOGGER = Logger.getLogger(HttpLog.class.getName());
}
