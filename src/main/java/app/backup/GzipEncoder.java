/*
 * Compresses a body into a caller's stream: the contents are written into a GZIPOutputStream
 * layered over FinishOnCloseStream.
 */
package app.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipEncoder
implements Exporter
{
	@Override
	public final void writeTo(BodyWriter2 contents, OutputStream output)
	throws IOException
	{
		FinishOnCloseStream stream = new FinishOnCloseStream(this, output);
		GZIPOutputStream outputGzipStream = new GZIPOutputStream(stream);
		try
		{
			contents.writeTo(outputGzipStream);
		}
		finally
		{
			// Closing in finally writes the gzip trailer even when writing fails, while the filter
			// keeps output open for the caller.
			outputGzipStream.close();
		}
	}
	
	@Override
	public final String getMimeType()
	{
		return "gzip";
	}
}
