/*
 * Session listener that writes the access and refresh tokens to the CloudSync preferences file
 * each time a session authenticates, using the application context so no caller context is needed.
 * The failure, refresh and refresh-failure callbacks do nothing.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenSavingListener implements AuthManager.SessionListener
{
	TokenSavingListener()
	{
	}

	@Override
	public final void onSessionAuthenticated(AuthManager.AuthResult p_info)
	{
		SharedPreferences.Editor editor;
        Context context;

        context = AppContext.appContext;
		editor = context.getSharedPreferences(CloudSync.getPrefsName(context), Context.MODE_PRIVATE).edit();
		editor.putString("box_accessToken", p_info.getAccessToken());
		editor.putString("box_refreshToken", p_info.getRefreshToken());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

    @Override
    public final void onSessionFailure(AuthManager.AuthResult p_info, java.lang.Exception p_error)
    {
    }

    @Override
    public final void onSessionRefreshed(AuthManager.AuthResult p_info)
    {
    }

    @Override
    public final void onRefreshFailed(AuthManager.AuthResult p_info, java.lang.Exception p_error)
    {
    }
}
