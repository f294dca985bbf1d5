/*
 * Keeps a remote API's base URL, base path and path prefix, gets a token from the subclass's
 * fetchToken during construction, and joins path pieces into URLs using HttpRequest.urlEncode.
 */
package app.backup;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class ApiEndpoint {
	private static int instanceCount = 0;

	private final String pathPrefix;
	private boolean tokenValid;

	String token;

	final String baseUrl;
	final String basePath;

	public ApiEndpoint(String baseUrl, String basePath, String pathPrefix) {
		this.baseUrl = baseUrl;
		this.basePath = basePath;
		this.pathPrefix = pathPrefix;
		tokenValid = false;
		// fetchToken runs inside this constructor, before any field initializers of the subclass
		// have run.
		token = fetchToken();
	}

	public abstract String fetchToken();

	public final String buildPath(String pathItem, int num, boolean shouldEncode) {
		String localPath = pathItem + "/" + num;
		return pathPrefix + "/" + (shouldEncode ? HttpRequest.urlEncode(localPath) : localPath);
	}
	public final URL buildUrl(String path, String... knownLocalPaths) throws MalformedURLException {
		// Only path is encoded; each known local path is appended raw, so path "a b" gives
		// basePath + "/a%20b" + the local paths.
		String url = basePath + "/" + HttpRequest.urlEncode(path);
		for (String localPath : knownLocalPaths) {
			url += localPath;
		}
		return new URL(baseUrl + url);
	}
}
