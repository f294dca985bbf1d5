/*
 * Writes the given string as UTF-8 bytes into the output stream opened from a FifoPipe, on its own
 * thread. I/O failures are printed rather than thrown. The stream is closed in finally whenever it
 * was opened, which also flushes the buffered bytes.
 */
package app.backup;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class StreamWriterThread extends Thread
{
	StreamWriterThread(FifoPipe pipe, String inputContent)
	{
		this.target = pipe;
		this.content = inputContent;
	}
	
	public final void run()
	{
		OutputStream outputStream = null;
        try
        {
			outputStream = new BufferedOutputStream(this.target.openOutputStream());
			byte[] result = this.content.getBytes("UTF-8");
			outputStream.write(result);
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// The stream is still null here if openOutputStream threw, and then there is nothing
			// to close.
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private FifoPipe target;
	private String content;
}
