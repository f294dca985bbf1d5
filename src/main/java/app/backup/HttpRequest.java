/*
 * Wraps one HttpURLConnection for a Request. Subclasses add authentication in prepareRequest
 * before each connection opens and renew it in refreshAuth. getResponse reads the status, retrying
 * once after a token refresh on 401, and returns the status, the bare content type and any error
 * body; readJson parses the success body. refreshToken replaces connection, so getResponse and
 * readJson must be called on the same instance to see the current connection.
 */
package app.backup;

import android.util.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Token refresh logic is implemented if authentication fails.
 */
public abstract class HttpRequest {
	public static final class Request {
		public final URL url;
		public final String method;
		public final Map<String, String> headers;
		public Request(URL url, String method, Map<String, String> headers) {
			this.url = url;
			this.method = method;
			this.headers = headers;
		}
		public Request(URL url, String method) {
			// The default headers go into a fresh mutable HashMap so that prepareRequest can add
			// to it.
			this(url, method, new HashMap<String, String>());
		}
	}
	public static final class Response {
		public final int responseCode;
		public final String contentType;
		/**
		 * Null when the server sent no error stream.
		 */
		private String errorBody;
		public Response(int responseCode, String contentType, String errorBody) {
			super();
			this.responseCode = responseCode;
			this.contentType = contentType;
			this.errorBody = errorBody;
		}
		public String describe() {
			String description = "HTTP " + responseCode;
			if (errorBody != null) {
				description += " (" + errorBody + ")";
			}
		    return description;
        }
	}
	private static final String TAG = HttpRequest.class.getName();
	private final Request request;
	HttpURLConnection connection;
	public HttpRequest(Request request) throws IOException {
		this.request = request;
		// openConnection calls the abstract prepareRequest from this constructor, so a subclass
		// override runs before the subclass's fields are assigned.
		connection = openConnection(request);
	}
	public static String urlEncode(String input) {
		try {
	        // URLEncoder does form encoding, which turns a space into '+'. Replacing that with %20
	        // gives path-style encoding, so "my file" becomes "my%20file"; a literal '+' has
	        // already become %2B and is left alone.
	        return URLEncoder.encode(input, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
        	// Java requires UTF-8 support, so this only converts the checked exception.
        	throw new RuntimeException(e);
        }
	}
	private HttpURLConnection openConnection(Request request) throws IOException {
		// prepareRequest runs before the connection exists, so the headers it adds are copied by
		// the loop below.
		prepareRequest(request);
		HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
		connection.setRequestMethod(request.method);
		for (Map.Entry<String, String> header : request.headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return connection;
	}
	public abstract void prepareRequest(Request request);
	/**
	 * Handling of authentication failures.
	 */
	public final void refreshToken() throws IOException {
		Log.i(TAG, "Will refresh token...");
		// The old connection is dropped and a new one is opened from the same Request, whose
		// headers prepareRequest refreshes after refreshAuth.
		connection.disconnect();
		refreshAuth();
		connection = openConnection(request);
	}
	public abstract void refreshAuth();
	/**
	 * Get the response to the request, and retry using a new auth token if necessary.
	 */
    public final Response getResponse(boolean retry) throws IOException {
	    int responseCode;
	    // With retry, a 401 triggers one token refresh and a new attempt; without it the 401 is
	    // returned as is.
	    while ((responseCode = connection.getResponseCode()) == 401 && retry) {
	    	refreshToken();
	    	retry = false;
	    }
	    // Content-Type parameters are stripped by cutting at the first ';' and then at the first '
	    // ', so "application/json; charset=utf-8" becomes "application/json".
	    String contentType = connection.getHeaderField("Content-Type");
	    if (contentType != null) {
	    	for (char separator : new char[] { ';', ' ' }) {
	    		int separatorPosition = contentType.indexOf(separator);
	    		if (separatorPosition != -1) {
	    			contentType = contentType.substring(0, separatorPosition);
	    		}
	    	}
	    }
	    // getErrorStream returns null when there is no error body, for example on success, and
	    // errorBody then stays null.
	    InputStream errorStream = connection.getErrorStream();
	    String errorBody = null;
	    if (errorStream != null) {
	        ByteArrayOutputStream errorBodyData = new ByteArrayOutputStream();
	        IoUtils.copy(errorStream, errorBodyData);
	        errorBodyData.close();
	        errorStream.close();
	        // The error body is decoded as UTF-8 whatever charset the server declared.
	        errorBody = new String(errorBodyData.toByteArray(), "UTF-8");
	    }
	    return new Response(responseCode, contentType, errorBody);
    }
	public final JsonValue readJson() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// getInputStream throws IOException on error statuses, so call this only after a
		// successful status.
		InputStream in = connection.getInputStream();
		IoUtils.copy(in, stream);
		in.close();
		stream.close();
		byte[] bytes = stream.toByteArray();
	    // The whole body is buffered and decoded as UTF-8 before it is parsed.
	    return Json.parse(new String(bytes, "UTF-8"));
    }
}
