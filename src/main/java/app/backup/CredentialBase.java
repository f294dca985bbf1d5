package app.backup;

/**
 * Exception that carries an optional error code alongside its message.
 */
public class CredentialBase extends Exception {

    /**
     * Builds a new exception with the given error code and message.
     * 
     * @param error The error code.
     * @param message The summary message for this exception.
     */
    public CredentialBase(String error, String message) {
        super(message);

        this.code = error;
    }

    /**
     * Builds a new exception with the given message and cause, without an
     * error code.
     * 
     * @param message The summary message for this exception.
     * @param cause The cause of this exception.
     */
    public CredentialBase(String message, Throwable cause) {
        // Passes null as the error code, so the code field may be null.
        this(null, message, cause);
    }

    /**
     * Builds a new exception with the given error code, message and cause.
     * 
     * @param error The error code.
     * @param message The summary message for this exception.
     * @param cause The cause of this exception.
     */
    public CredentialBase(String error, String message, Throwable cause) {
        super(message, cause);

        this.code = error;
    }

    /**
     * Assigned once by every constructor and never changed afterwards; null when no error code was
     * given.
     */
    private final String code;

}
