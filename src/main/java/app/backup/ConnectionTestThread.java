/*
 * Background thread that checks freshly obtained Box tokens by loading the current user with them,
 * then posts ConnectionResultTask to the given handler whatever the outcome.
 */
package app.backup;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

final class ConnectionTestThread extends Thread
{
	final AuthRequest session;
	final AuthManager.AuthResult authInfo;
    final Handler handler;
    final Context context;

	/**
	 * Stays null when the request fails, which ConnectionResultTask reads as failure.
	 */
	User result = null;

    ConnectionTestThread(AuthRequest p_session, AuthManager.AuthResult p_authInfo, Handler p_handler, Context p_context)
	{
        session = p_session;
        authInfo = p_authInfo;
        handler = p_handler;
        context = p_context;
	}

	@Override
	public final void run()
	{
        MeRequest request;

        // The tokens are copied into the session before the request so it runs with them.
        AuthManager.AuthResult.copyFrom(session.getSession(), authInfo);

        try
        {
            request = new MeRequest(session);
            result = request.buildMeRequest().execute();
        } 
        catch(ApiException e)
        {
            Log.e(BoxProvider.TAG, "Box connection test failed.", e);
        }

		handler.post(new ConnectionResultTask(this));
	}
}
