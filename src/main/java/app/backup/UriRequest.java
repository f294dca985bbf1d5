/*
 * Builds an HTTP request whose method name is the encoded path and whose URI is parsed from the
 * given string.
 */
package app.backup;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import app.backup.HttpUtil.Codec;

final class UriRequest extends HttpEntityEnclosingRequestBase {
	
	private final String encodedPath;
	
	public UriRequest(String path, String URI) {
		this.encodedPath = Codec.encode(path);
		setURI(java.net.URI.create(URI));
	}
	
	@Override
	public String getMethod() {
		return encodedPath;
	}
}
