package app.backup;

import java.io.IOException;

/**
 * Sends the endpoint's current token in X-Auth-Token; a refresh stores the new token on the shared
 * endpoint.
 */
final class TokenAuthRequest extends HttpRequest {
	private ApiEndpoint endpoint;

	TokenAuthRequest(ApiEndpoint endpoint, Request request) throws IOException {
	   // set before super(), whose openConnection() already calls prepareRequest()
	   this.endpoint = endpoint;
	   super(request);
    }

	@Override
    public void prepareRequest(Request request) {
	   request.headers.put("X-Auth-Token", endpoint.token);
    }

	@Override
    public void refreshAuth() {
		endpoint.token = endpoint.fetchToken();
    }
}
