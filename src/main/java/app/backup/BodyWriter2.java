/*
 * Callback that writes a body into an output stream supplied by the caller; GzipEncoder hands it a
 * compressing stream.
 */
package app.backup;

import java.io.IOException;
import java.io.OutputStream;

public abstract interface BodyWriter2
{
	public abstract void writeTo(OutputStream output) throws IOException;
}
