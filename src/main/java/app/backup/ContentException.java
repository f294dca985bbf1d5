/*
 * Final ContentError subtype built from an error string and its description.
 */
package app.backup;

public final class ContentException extends ContentError {
    public ContentException(String error, String errorDescription) {
        super(error, errorDescription);
    }
}
