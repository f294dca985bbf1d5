/*
 * Exception tied to an API response: its detail text is the response's error details, or null when
 * no response is given, and the response is kept in a transient field.
 */
package app.backup;

public final class ApiException4 extends ApiRequestException {
    
    private transient ApiResponse response;
    
    public ApiException4(ApiResponse response, String exceptionTitle) {
        super(exceptionTitle, response == null ? null : response.getErrorDetails());
        this.response = response;
    }

    public ApiException4(ApiResponse response, String exceptionTitle, Throwable cause) {
        super(exceptionTitle, response == null ? null : response.getErrorDetails(), cause);
        this.response = response;
    }
    
}
