/*
 * Builds an ApiRequest.Builder for the path basePath/users/me, using the session held by
 * PathResolverBase.
 */
package app.backup;

public final class MeRequest
  extends PathResolverBase
{
  public MeRequest(AuthRequest auth)
  {
    super(auth);
  }

  public ApiRequest.Builder buildMeRequest()
  {
    return new ApiRequest.Builder(String.format("%s/%s", new Object[] { String.format("%s/users", new Object[] { this.basePath }), "me" }), this.session);
  }
}
