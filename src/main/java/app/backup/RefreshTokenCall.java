/*
 * Token request that passes "refresh_token" to OAuthTokenCall and sends the stored token as the
 * refresh_token parameter. The token is normalized through ValueChecks.Codec before it is stored.
 * The with and set methods delegate to the parent and narrow the return type so calls can be
 * chained.
 */
package app.backup;

public final class RefreshTokenCall extends OAuthTokenCall
{

	@DataKey(value="refresh_token")
	private String refreshToken;


	public RefreshTokenCall(NetTransport httpTransport, JsonCodecFactory jsonFactory, UrlBuilder tokenUrl, String refreshToken)
	{
		super(httpTransport, jsonFactory, tokenUrl, "refresh_token");

		this.refreshToken = ValueChecks.Codec.normalize(refreshToken);
	}

	public final RefreshTokenCall withScope(RequestHandler scope)
	{
		return (RefreshTokenCall)super.withRequestHandler(scope);
	}

	public final RefreshTokenCall withToken(Listener clientToken)
	{
		return (RefreshTokenCall)super.withListener(clientToken);
	}

	@Override
	public final ParamMap withParameter(String paramString, Object paramObject)
	{
		return (RefreshTokenCall)super.set(paramString, paramObject);
	}
}
