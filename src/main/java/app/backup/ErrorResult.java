/*
 * API exception whose detail text is built from the message, request info and error value; a null
 * error value ends construction with a NullPointerException.
 */
package app.backup;

public final class ErrorResult extends ApiException2 {
    private ErrorValue errorValue;

    public ErrorResult(String message, String content, RequestInfo requestInfo, ErrorValue errorValue) {
        super(content, requestInfo, buildDetail(message, requestInfo, errorValue));
        if (errorValue != null) {
            this.errorValue = errorValue;
        } else {
            throw new NullPointerException("errorValue");
        }
    }
}
