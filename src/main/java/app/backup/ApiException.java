package app.backup;

/** A failed Box API call; carries the server's response when there was one. */
public class ApiException extends Exception {
    public final BoxResponse response;

    public ApiException(String message, Throwable cause) {
        super(message, cause);
        response = null;
    }

    public ApiException(String message, BoxResponse response) {
        super(response.body.isEmpty() ? message : message + ": " + response.body);
        this.response = response;
    }
}
