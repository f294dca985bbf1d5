package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Box OAuth2: exchanges an authorization code for tokens, refreshes and revokes them, keeps each
 * user's tokens in SharedPreferences and tells the session listeners.
 */
public final class AuthManager {
    private static final AuthManager INSTANCE = new AuthManager();
    private final CopyOnWriteArraySet<SessionListener> listeners = new CopyOnWriteArraySet<SessionListener>();

    public interface SessionListener {
        void onSessionAuthenticated(AuthResult info);

        void onSessionFailure(AuthResult info, Exception error);

        void onSessionRefreshed(AuthResult info);

        void onRefreshFailed(AuthResult info, Exception error);
    }

    /** The server refused the tokens or the client credentials. */
    public static final class SessionAuthException extends ApiException {
        SessionAuthException(String message, BoxResponse response) {
            super(message, response);
        }
    }

    /** Tokens and user of one login. */
    public static final class AuthResult extends BoxObject {
        public String getAccessToken() {
            return json.optString("access_token", null);
        }

        public void setAccessToken(String token) {
            set("access_token", token);
        }

        public String getRefreshToken() {
            return json.optString("refresh_token", null);
        }

        public void setRefreshToken(String token) {
            set("refresh_token", token);
        }

        public void setClientId(String clientId) {
            set("client_id", clientId);
        }

        public void setAuthTime(Long time) {
            set("auth_time", time);
        }

        public User getUser() {
            JSONObject o = json.optJSONObject("user");
            if (o == null) return null;
            User user = new User();
            user.json = o;
            return user;
        }

        public void setUser(User user) {
            set("user", user == null ? null : user.json);
        }

        public static void copyFrom(AuthResult target, AuthResult source) {
            try {
                target.load(source.json.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** Revokes the tokens at the server. */
        public void revoke() throws ApiException {
            oauth("/revoke", "token", getAccessToken(), json.optString("client_id", BoxConfig.clientId), BoxConfig.clientSecret).execute();
        }
    }

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /** POST of an OAuth2 form (with the client credentials) to the Box OAuth2 endpoint. */
    static ApiRequest<AuthResult, ?> oauth(String path, String key, String value, String clientId, String clientSecret) {
        ApiRequest<AuthResult, ?> request = new ApiRequest(AuthResult.class, BoxConfig.apiUrl + "/oauth2" + path, null) {
        };
        request.method = ApiRequest.HttpMethod.POST;
        request.body.put(key, value);
        request.body.put("client_id", clientId);
        request.body.put("client_secret", clientSecret);
        return request;
    }

    private static AuthResult token(AuthRequest session, String grant, String key, String value) throws ApiException {
        ApiRequest<AuthResult, ?> request = oauth("/token", key, value, session.clientId, session.clientSecret);
        request.body.put("grant_type", grant);
        try {
            return request.execute();
        } catch (ApiException e) {
            throw e.response != null && e.response.statusCode / 100 == 4 ? new SessionAuthException("Box refused the tokens", e.response) : e;
        }
    }

    /** A task that exchanges the authorization code for the session's tokens. */
    public ExecutionTask<AuthResult> create(AuthRequest authRequest, String code) {
        return new ExecutionTask<AuthResult>(AuthResult.class, new ApiRequest(AuthResult.class, null, null) {
            @Override
            public AuthResult getAuthRequest() throws ApiException {
                return token(authRequest, "authorization_code", "code", code);
            }
        });
    }

    /** Gets new tokens with the refresh token; the session's listener stores them. */
    void refresh(AuthRequest session) throws ApiException {
        AuthResult info = session.getSession(), fresh = token(session, "refresh_token", "refresh_token", info.getRefreshToken());
        info.setAccessToken(fresh.getAccessToken());
        info.setRefreshToken(fresh.getRefreshToken());
        for (SessionListener l : listeners) l.onSessionRefreshed(info);
        if (session.listener != null) session.listener.onSessionAuthenticated(info);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("box_sessions", Context.MODE_PRIVATE);
    }

    /** Stores a finished login under its user id and tells the listeners. */
    public void onAuthenticated(AuthResult info, Context context) {
        prefs(context).edit().putString(info.getUser().getId(), info.json.toString()).commit();
        for (SessionListener l : listeners) l.onSessionAuthenticated(info);
    }

    public AuthResult loadSession(String userId, Context context) {
        String text = userId == null ? null : prefs(context).getString(userId, null);
        if (text == null) return null;
        AuthResult info = new AuthResult();
        try {
            info.load(text);
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    public void clearSession(Context context) {
        prefs(context).edit().clear().commit();
    }
}
