package app.backup;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Box API call: query parameters, a JSON or form body, the session's bearer token. The
 * answer is parsed into an object of the given type; a 401 refreshes the token and retries once.
 */
public abstract class ApiRequest<E extends BoxObject, R extends ApiRequest<E, R>> {
    public enum HttpMethod { GET, POST, DELETE }

    /** The body is sent as a form unless it is JSON. */
    public enum BodyType { JSON }

    public interface ProgressListener extends AuthWebView.ProgressListener {
    }

    /** GET of one object, e.g. the current user. */
    public static final class Builder extends ApiRequest<User, Builder> {
        public Builder(String url, AuthRequest session) {
            super(User.class, url, session);
        }
    }

    public static class ResponseHandler {
        public <T extends BoxObject> T parse(Class<T> type, BoxResponse response) throws InstantiationException, IllegalAccessException, ApiException {
            T result = type.newInstance();
            try {
                result.load(response.body);
            } catch (JSONException e) {
                throw new ApiException("Unexpected answer from the Box API.", e);
            }
            return result;
        }

        /** On 401 refreshes the session's token; true when the request may be tried again. */
        public boolean handleError(ApiRequest request, BoxResponse response, ApiException error) {
            if (request.session == null || response == null || response.statusCode != 401) return false;
            try {
                AuthManager.getInstance().refresh(request.session);
                return true;
            } catch (ApiException e) {
                return false;
            }
        }
    }

    final Class<E> type;
    protected String url;
    protected final AuthRequest session;
    protected HttpMethod method = HttpMethod.GET;
    protected BodyType bodyType;
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    protected final Map<String, Object> body = new HashMap<String, Object>();
    protected AuthWebView.ProgressListener progressListener;
    protected ResponseHandler responseHandler = new ResponseHandler();

    public ApiRequest(Class<E> type, String url, AuthRequest session) {
        this.type = type;
        this.url = url;
        this.session = session;
    }

    protected final URL getUrl() throws IOException {
        Uri.Builder b = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> p : params.entrySet()) b.appendQueryParameter(p.getKey(), p.getValue());
        return new URL(b.build().toString());
    }

    protected void prepareRequest(HttpRequest3 request) {
        String token = session == null ? null : session.getSession().getAccessToken();
        if (token != null) request.addHeader("Authorization", "Bearer " + token);
    }

    protected HttpRequest3 sendRequest() throws IOException, ApiException {
        HttpRequest3 request = new HttpRequest3(getUrl(), method, progressListener);
        prepareRequest(request);
        if (!body.isEmpty()) {
            String text;
            if (bodyType == BodyType.JSON) {
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<String, Object> e : body.entrySet())
                        json.put(e.getKey(), e.getValue() instanceof BoxObject ? ((BoxObject) e.getValue()).json : e.getValue());
                } catch (JSONException e) {
                    throw new ApiException("Invalid request body.", e);
                }
                text = json.toString();
                request.addHeader("Content-Type", "application/json");
            } else {
                Uri.Builder form = new Uri.Builder();
                for (Map.Entry<String, Object> e : body.entrySet()) form.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
                text = form.build().getEncodedQuery();
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }
            request.writeBody(new ByteArrayInputStream(text.getBytes("UTF-8")));
        }
        return request;
    }

    /** Turns a successful answer into the result object. */
    protected E onResponse(BoxResponse response) throws Exception {
        response.read();
        return responseHandler.parse(type, response);
    }

    public E execute() throws ApiException {
        return getAuthRequest();
    }

    /** Sends the request and parses the answer. */
    public E getAuthRequest() throws ApiException {
        for (int attempt = 0; ; attempt++) {
            BoxResponse response = null;
            ApiException error;
            try {
                response = new BoxResponse(sendRequest().getConnection());
                if (response.statusCode >= 200 && response.statusCode < 300) return onResponse(response);
                response.read();
                error = new ApiException("An error occurred while sending the request (" + response.statusCode + ")", response);
            } catch (ApiException e) {
                error = e;
            } catch (Exception e) {
                error = new ApiException("Couldn't connect to the Box API due to a network error.", e);
            }
            if (attempt > 0 || !responseHandler.handleError(this, response, error)) throw error;
        }
    }
}
