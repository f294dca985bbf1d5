/*
 * Abstract reader whose subclasses supply a parser; read hands the stream to that parser and casts
 * its result to R.
 */
package app.backup;

import java.io.InputStream;

public abstract class StreamReader<R, E, X extends ApiException2>
{
	public final R read(final InputStream in)
	{
		return (R) this.getParser().read(in);
	}

	public abstract UploadFileRequestFactory getParser();
}
