/*
 * Receives a token request's outcome: either its error reply or its token reply.
 */
package app.backup;

public abstract interface AuthCallback
{
  public abstract void onError(TokenRequestBase request, ErrorResponse paramErrorResponse);

  public abstract void onSuccess(TokenRequestBase request, TokenReply paramTokenResponse);
}
