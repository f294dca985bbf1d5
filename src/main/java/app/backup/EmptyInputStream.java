/*
 * Input stream with no data: every read form returns -1 at once and leaves any buffer untouched.
 */
package app.backup;

import java.io.InputStream;

final class EmptyInputStream
extends InputStream
{
	EmptyInputStream() {}
	
	 @Override
	 public final int read() { return -1; }
	 
	 @Override
	 public final int read(byte[] buffer) { return -1; }
	 
	 @Override
	 public final int read(byte[] buffer, int offset, int length) { return -1; }
}
