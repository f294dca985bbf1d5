package app.backup;

import java.io.IOException;

/**
 * Sends the endpoint's current token in X-Auth-Token; a refresh stores the new token on the shared
 * endpoint.
 */
final class TokenAuthRequest extends HttpRequest {
	private ApiEndpoint endpoint;

	TokenAuthRequest(ApiEndpoint endpoint, Request request) throws IOException {
	   // super() already calls prepareRequest() before the field is set, so the first token is
	   // put in by authorize()
	   super(authorize(endpoint, request));
	   this.endpoint = endpoint;
    }

	private static Request authorize(ApiEndpoint endpoint, Request request) {
	   request.headers.put("X-Auth-Token", endpoint.token);
	   return request;
	}

	@Override
    public void prepareRequest(Request request) {
	   if (endpoint != null)
	      authorize(endpoint, request);
    }

	@Override
    public void refreshAuth() {
		endpoint.token = endpoint.fetchToken();
    }
}
