/*
 * Passes every write, flush and close through to a wrapped stream, and after each write reports
 * the running byte count with a fixed total to a progress listener, so callers can show how far a
 * transfer has got.
 */
package app.backup;

import java.io.IOException;
import java.io.OutputStream;

public final class ProgressOutputStream extends OutputStream
{
	private final OutputStream out;
	private final AuthWebView.ProgressListener listener;
	/**
	 * Bytes passed on so far, starting at zero; the total is only reported, never compared against
	 * it.
	 */
	private long written;
	private long total;

	public ProgressOutputStream(final OutputStream out, final AuthWebView.ProgressListener listener, final long total)
	{
		this.out = out;
		this.listener = listener;
		this.total = total;
	}

	@Override
	public final void close() throws IOException
	{
		this.out.close();
	}

	@Override
	public final void flush() throws IOException
	{
		this.out.flush();
	}

	@Override
	public final void write(final int oneByte) throws IOException
	{
		this.out.write(oneByte);
		this.written++;
		this.listener.onProgress(this.written, this.total);
	}

	@Override
	public final void write(final byte[] buffer) throws IOException
	{
		this.out.write(buffer);
		this.written += buffer.length;
		this.listener.onProgress(this.written, this.total);
	}

	@Override
	public final void write(final byte[] buffer, final int offset, final int length) throws IOException
	{
		this.out.write(buffer, offset, length);

		// Adds length, unless length is at least the array size, in which case the array size is
		// added instead; for a 10-byte array, write(buf, 0, 4) adds 4.
		if(length < buffer.length)
			this.written += length;
		else
			this.written += buffer.length;

		this.listener.onProgress(this.written, this.total);
	}
}
