/*
 * IOException carrying a status code, reason text, originating request and optional response body.
 * A Builder reads these from an AppFiles response and forms the message from the code, the reason
 * and, on a new line, the body. The protected constructor then copies the Builder's fields.
 */
package app.backup;

import java.io.IOException;

public class ErrorException extends IOException {
    public final int code;
    private final transient Request request;
    private final String body;
    private final String detail;

    public ErrorException(final AppFiles response) {
        this(new Builder(response));
    }

    protected ErrorException(Builder builder) {
        super(builder.message);
        this.code = builder.code;
        this.detail = builder.detail;
        this.request = builder.request;
        this.body = builder.body;
    }
    /**
     * Joins a nonzero status code and a non-null reason with one space, e.g. 404 and "Not Found"
     * give "404 Not Found"; a zero code with a null reason gives an empty builder.
     */
    public static StringBuilder buildMessage(final AppFiles appFiles) {
        StringBuilder message = new StringBuilder();
        int code = appFiles.statusCode;
        if (code != 0) {
            message.append(code);
        }
        String reason = appFiles.statusMessage;
        if (reason != null) {
            if (code != 0) {
                message.append(' ');
            }
            message.append(reason);
        }
        return message;
    }
    public static final class Builder {
        String detail;
        Request request;
        int code;
        public String message;
        public String body;
        /**
         * Negative codes and a null request are rejected through the Validations checks before any
         * field is used.
         */
        public Builder(int code, String detail, Request request) {
            Validations.Codec.checkArgument(code >= 0);
            this.code = code;
            this.detail = detail;
            this.request = Validations.Codec.requireNonNull(request);
        }
        public Builder(AppFiles response) {
            this(response.statusCode, response.statusMessage, response.request.target);
            try {
                body = response.getBodyString();
                // An empty body is stored as null so no trailing line separator is appended; if
                // reading throws, body stays null.
                if (this.body.length() == 0) {
                    body = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            StringBuilder message = buildMessage(response);
            if (body != null) {
                message.append(Platform.LINE_SEPARATOR).append(this.body);
            }
            this.message = message.toString();
        }

    }

}
