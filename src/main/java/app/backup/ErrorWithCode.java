/*
 * ErrorBase subtype that also stores an integer code fixed at construction.
 */
package app.backup;

public final class ErrorWithCode extends ErrorBase {
    private final int code;

    public ErrorWithCode(String error, String errorDescription, int code) {
        super(error, errorDescription);
        this.code = code;
    }
}
