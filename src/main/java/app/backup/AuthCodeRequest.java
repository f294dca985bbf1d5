/*
 * Builds an OAuth 2 authorization-code token request on top of TokenRequest. The constructor
 * passes the grant type "authorization_code" to the superclass and stores the code through
 * setCode. The with* overrides only narrow the return type, so chained calls keep an
 * AuthCodeRequest. The code and redirectUri fields carry FormName annotations, redirectUri under
 * the name redirect_uri.
 */
package app.backup;

/**
 * OAuth 2 "Authorization Code" token exchange request.
 */
public class AuthCodeRequest extends TokenRequest {

	@FormName
	private String code;

	@FormName(value = "redirect_uri")
	private String redirectUri;

	public AuthCodeRequest(HttpTransport transport, JsonFactory jsonFactory, UrlBuilder url,
			String code) {
		super(transport, jsonFactory, url, "authorization_code");
		// The constructor goes through setCode, so the initial code is wrapped exactly like a code
		// set later.
		setCode(code);
	}

	@Override
	public AuthCodeRequest withScope(String scope) {
		return (AuthCodeRequest) super.withScope(scope);
	}

	@Override
	public AuthCodeRequest withParam(String name, Object value) {
		return (AuthCodeRequest) super.withParam(name, value);
	}

	@Override
	public AuthCodeRequest withOptions(UrlBuilder httpOptions) {
		return (AuthCodeRequest) super.withOptions(httpOptions);
	}

	@Override
	public AuthCodeRequest withBody(RequestHandler httpBody) {
		return (AuthCodeRequest) super.withBody(httpBody);
	}

	@Override
	public AuthCodeRequest withPayload(Listener responseListener) {
		return (AuthCodeRequest) super.withPayload(responseListener);
	}

	/**
	 * @param code
	 *			The authorization code
	 * @return this object
	 */
	public AuthCodeRequest setCode(String code) {
		// Unlike setRedirectUri, which stores its value as given, the code is stored as
		// StreamUtils.Codec.wrap returns it.
		this.code = StreamUtils.Codec.wrap(code);
		return this;
	}

	/**
	 * @param redirectUri
	 *			The redirect URI
	 * @return this object
	 */
	public AuthCodeRequest setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
		return this;
	}

}
