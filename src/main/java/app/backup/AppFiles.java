package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * HTTP response wrapper, plus helpers for the file paths of an app.
 */
public final class AppFiles {
    /**
     * true once the content stream has been opened.
     */
    private boolean bodyRead;

    /**
     * request this response answers
     */
    public RequestConfig request;

    /**
     * underlying low-level response
     */
    public ResponseBase response;

    /**
     * content encoding for body
     */
    private String contentEncoding;

    /**
     * status code for response.
     */
    public int statusCode;

    /**
     * status message for response.
     */
    public String statusMessage;

    /**
     * content type for body
     */
    @SuppressWarnings("WeakerAccess")
    public String contentType;

    @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
    public MediaType mediaType;
    /**
     * limit handed to the content logging stream
     */
    private int readTimeout;
    /**
     * true for logging.
     */
    private boolean logging;
    /**
     * content stream, opened lazily.
     */
    private InputStream rawStream;

    @SuppressWarnings("unused")
    public AppFiles() {}

    /**
     * creates a new response for the given request.
     * @param req is request to respond to
     * @param resp is response
     */
    public AppFiles(RequestConfig req, ResponseBase resp) {
        // save
        this.request = req;
        readTimeout = req.contentLoggingLimit;
        logging = req.loggingEnabled;

        // save response
        response = resp;
        contentEncoding = resp.getContentEncoding();

        // Negative codes are clamped to 0. hasBody then treats 0 as a code that may carry a body.
        statusCode = resp.getStatusCode();
        // just in case...
        if (statusCode < 0) statusCode = 0;

        statusMessage = resp.getReasonPhrase();

        // setup logging response
        final Logger logger = HttpLog.LOGGER;
        // should log?
        boolean shouldLog = logging && logger.isLoggable(Level.CONFIG);
        // The log buffer is built only when logging is on and CONFIG is loggable. Otherwise null
        // is passed to parseFrom.
        StringBuilder responseLog = null;
        if (shouldLog) {
            responseLog = new StringBuilder();
            responseLog.append("-------------- RESPONSE --------------").append(Platform.LINE_SEPARATOR);
            // grab response log from wrapper
            final String log = resp.getStatusLine();
            // has log?
            if (log != null) {
                // yes, use it
                responseLog.append(log);
            } else {
                // no, log status code and message
                responseLog.append("" + statusCode);
                if (statusMessage != null) {
                    responseLog.append(' ').append(statusMessage);
                }
            }
            responseLog.append(Platform.LINE_SEPARATOR);

        }
        // log message (will be null or StringBuilder)
        req.responseHeaders.parseFrom(resp, responseLog);


        // keep content type & media type
        String jsonTypeContent = resp.getContentType();
        // no content type?
        if (jsonTypeContent == null) {
            // try Content-Type header
            List contentTypes = req.responseHeaders.contentType;
            // Falls back to the first parsed Content-Type header value. It stays null when the
            // header list is null.
            jsonTypeContent = (String) (contentTypes == null ? null : contentTypes.get(0));
        }

        // save content type
        contentType = jsonTypeContent;
        mediaType = contentType == null ? null : new MediaType(contentType);


        // log final response if needed
        if (shouldLog) {
            logger.config(responseLog.toString());
        }

    }

    /**
     * Restorable entries measure their backup files. Other entries measure the data directory plus
     * the database and shared-prefs directories enabled by the global flags.
     */
    public static long getAppSize(AppEntry appEntry) {
        long size = 0;
        if (appEntry.isRestorable()) {
            for (String path : appEntry.getBackupFiles(true).paths) {
                size += ShellUtils.diskUsageOrZero(path);
            }
        } else {
            size += ShellUtils.diskUsageOrZero(appEntry.getDataDir());
            if (MainActivity.backupDatabases) {
                size += ShellUtils.diskUsageOrZero("/dbdata/databases/" + appEntry.packageName);
            }
            if (MainActivity.backupSharedPrefs) {
                size += ShellUtils.diskUsageOrZero("/dbdata/shared_prefs/" + appEntry.packageName);
            }
        }
        // The summed figures are treated as units of 1024 bytes, so 12 becomes 12288 bytes.
        return size * 1024;
    }

    /**
     * Measures only the cache subdirectory of the data directory, and reports 0 for restorable
     * entries. It uses the same ×1024 scaling as getAppSize.
     */
    public static long getDataSize(AppEntry appEntry) {
        return 1024 * (appEntry.isRestorable()?0L:ShellUtils.diskUsageOrZero(appEntry.getDataDir() + "/" + StoragePaths.cacheDirName));
    }

    /**
     * The paths here must stay in step with those measured by getAppSize, since both check the
     * same flags.
     */
    public static String[] getPaths(AppEntry appEntry) {
        String[] paths;
        if (appEntry.isRestorable()) {
            paths = appEntry.getBackupFiles(true).paths;
        } else {
            ArrayList<String> paths_ = new ArrayList<>();
            paths_.add(appEntry.getDataDir() + "/.");
            if (MainActivity.backupDatabases) paths_.add("/dbdata/databases/" + appEntry.packageName);
            if (MainActivity.backupSharedPrefs) paths_.add("/dbdata/shared_prefs/" + appEntry.packageName);
            paths = paths_.toArray(new String[paths_.size()]);
        }
        return paths;
    }


    /**
     * @return Returns the input stream to access the response data. If the response content encoding is recognized to be compressed (e.g.
     * gzip), then the stream will be wrapped as necessary for decompression. null if unavailable or zero-length.
     */
    public final InputStream getStream() {
        try {
            // The stream is opened only on the first call. bodyRead is set even when openStream
            // returns null or the body is empty, so later calls return the stored stream (or null)
            // without reopening.
            if (!bodyRead) {
                InputStream rawStream;
                rawStream = response.openStream();
                if (rawStream != null) {
                    try {
                        // Decompression wraps the raw stream before the logging wrapper, so the
                        // log records decompressed content.
                        if (contentEncoding != null && contentEncoding.contains("gzip")) {
                            rawStream = new GZIPInputStream(rawStream);
                        }
                        final Logger logger = HttpLog.LOGGER;
                        if (logging && logger.isLoggable(Level.CONFIG)) {
                            rawStream = new LoggingInputStream(rawStream, logger, Level.CONFIG, readTimeout);
                        }
                        this.rawStream = rawStream;
                    } catch (EOFException ignore) {
                        // skip empty stream
                        rawStream.close();
                    } catch (Throwable e) {
                        rawStream.close();
                        throw e;
                    }
                }
                bodyRead = true;
            }
            return this.rawStream;
        } catch (Throwable t) {
            // Checked exceptions such as IOException are rethrown unchanged without being
            // declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * @return true if the response may have a body; otherwise the content stream is closed.
     */
    @SuppressWarnings("OverlyComplexBooleanExpression")
    public final boolean hasBody() {
        try {
            // HEAD requests and 1xx, 204 and 304 responses carry no body
            int status = statusCode;
            final String method = request.method;
            // Integer division gives the status class, for example 101 / 100 = 1.
            final int code = (status / 100);
            final boolean hasBody = (!method.equals("HEAD") && code != 1 && status != 204 && status != 304);
            if (!hasBody) {
                InputStream in = getStream();
                if (in != null) in.close();
            }
            return hasBody;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * @return the content of the body as a string, empty if there is no content.
     * @throws IOException if there is an error getting the content
     */
    public final String getBodyString() throws IOException {
        InputStream content = this.getStream();
        if (content == null) {
            return "";
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ShellUtils.copyStreamAndClose(content, output);
        final String charset;
        // Without a declared charset the body is decoded as ISO-8859-1.
        if (mediaType == null || mediaType.getCharset() == null) {
            charset = java.nio.charset.StandardCharsets.ISO_8859_1.name();
        } else {
            charset = mediaType.getCharset().name();
        }
        return output.toString(charset);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable escapes as is. The return type
        // only lets callers write `throw sneakyThrow(t)`. It never actually returns.
        throw (T) thrown;
    }
}
