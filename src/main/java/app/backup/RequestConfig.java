package app.backup;

import java.util.ArrayList;
import java.util.List;

/** The settings of an HTTP request that its response (AppFiles) and status check read. */
public final class RequestConfig {
    public String method;
    public boolean loggingEnabled;
    /** Most bytes of content logged. */
    public int contentLoggingLimit;
    public boolean throwOnError = true;
    public final Headers responseHeaders = new Headers();

    public static final class Headers {
        /** The Content-Type header values, or null without one. */
        public List<String> contentType;

        /** Reads the response's headers, each logged as a "name: value" line when log is set. */
        void parseFrom(ResponseBase response, StringBuilder log) {
            for (int i = 0; i < response.getHeaderCount(); i++) {
                String name = response.getHeaderName(i), value = response.getHeaderValue(i);
                if (log != null) log.append(name).append(": ").append(value).append(Platform.LINE_SEPARATOR);
                if (name.equalsIgnoreCase("Content-Type")) {
                    if (contentType == null) contentType = new ArrayList<String>();
                    contentType.add(value);
                }
            }
        }
    }
}
