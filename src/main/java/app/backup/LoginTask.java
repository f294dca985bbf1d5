/*
 * Logs in with stored tokens for BoxProvider.buildRemoteRoot: it copies the access and refresh
 * tokens into the provider's existing session, loads the current user and returns the user's name,
 * or null on an API error.
 */
package app.backup;

import android.util.Log;

final class LoginTask implements Runnable
{
	private BoxProvider.Credentials credentials;
	private BlockingResult<String> result;
	private BoxProvider owner;

	LoginTask(BoxProvider p_owner, BoxProvider.Credentials p_credentials, BlockingResult<String> p_result)
	{
		owner = p_owner;
		credentials = p_credentials;
		result = p_result;
	}

	@Override
	public final void run()
	{
		MeRequest request;
        AuthManager.AuthResult authInfo;
        User user;

        // A fresh AuthResult carries only the two tokens, and copyFrom places them in the session
        // before the request, so the provider's session must already exist.
        authInfo = new AuthManager.AuthResult();
        authInfo.setAccessToken(credentials.accessToken);
        authInfo.setRefreshToken(credentials.refreshToken);
        AuthManager.AuthResult.copyFrom(owner.session.getSession(), authInfo);

        try
        {
            request = new MeRequest(owner.session);

            user = request.buildMeRequest().execute();
            result.addResult(user.getName());
        }
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Box login failed !", ignored);

            synchronized(result.queue)
            {
                result.queue.add(null);
                result.queue.notifyAll();
            }
        }
    }
}
