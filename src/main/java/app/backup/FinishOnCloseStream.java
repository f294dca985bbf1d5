/*
 * Lets GzipEncoder close its GZIPOutputStream, which writes the gzip trailer and then closes this
 * filter, without closing the stream the caller passed in.
 */
package app.backup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class FinishOnCloseStream
extends FilterOutputStream
{
	FinishOnCloseStream(GzipEncoder encoder, OutputStream baseStream)
	{
		super(baseStream);
		this.encoder = encoder;
	}
	
	// Only flushes; the underlying stream is left open.
	@Override
	public final void close() throws IOException
	{
		flush();
	}
	
	private GzipEncoder encoder;
}
