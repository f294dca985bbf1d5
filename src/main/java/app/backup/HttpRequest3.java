/*
 * Small builder over an HttpURLConnection. The constructor opens the connection and sets the
 * method. addHeader and writeBody return this, so calls can be chained. Headers must be added
 * before writeBody, because opening the output stream connects, and later header changes then
 * fail.
 */
package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest3
{
	protected HttpURLConnection connection;
	private AuthWebView.ProgressListener progressListener;

	/**
	 * Leaves connection null; getConnection then returns null and the other methods cannot be
	 * used.
	 */
	public HttpRequest3 ()
	{
	}

	public HttpRequest3 (URL url, ApiRequest.HttpMethod method, AuthWebView.ProgressListener progressListener) throws IOException
	{
		this.connection = (HttpURLConnection) url.openConnection();
		this.connection.setRequestMethod (method.toString());
		this.progressListener = progressListener;
	}

	public final HttpURLConnection getConnection ()
	{
		return connection;
	}

	/**
	 * Copies the stream byte by byte into the request body.
	 */
	public HttpRequest3 writeBody (final InputStream inputStream) throws IOException
	{
		// setDoOutput must be set before getOutputStream; the output stream is closed at end of
		// input, while the input stream is left open for the caller.
		connection.setDoOutput (true);
		final OutputStream os = this.connection.getOutputStream();

		int b = inputStream.read();
		while (b != -1) {
			os.write (b);
			b = inputStream.read();
		}

		os.close();
		return this;
	}

	public final HttpRequest3 addHeader (String key, String val)
	{
		this.connection.addRequestProperty (key, val);
		return this;
	}
}
