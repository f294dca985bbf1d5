package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
	public static String toHex(byte[] digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest) {
			// Adding 256 forces three hex digits and dropping the first keeps two with a leading
			// zero: 0x0a becomes "10a", then "0a".
			builder.append(Integer.toHexString((b & 0xff) + 256).substring(1));
    }
		return builder.toString();
	}
	public static void skipFully(InputStream in, long skip) throws IOException {
		// Stops early if skip reports a negative count; a count of 0 just tries again.
		while (skip != 0) {
			long skipped = in.skip(skip);
			if (skipped < 0) break;
			assert skipped <= skip;
			skip -= skipped;
		}
	}
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		// Stops on the first read of 0 or -1 bytes, then flushes.
		while ((bytesRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, bytesRead);
    }
		out.flush();
    }
	public static void copyWithProgress(InputStream in, OutputStream out, ProgressListener progress) throws ReadException, WriteException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		long totalRead = 0;
	    while (true) {
	    	// Reported before each read, so listeners see 0 first and the final total after the
	    	// last write.
	    	progress.onProgress(totalRead);
		    try {
	            bytesRead = in.read(buffer);
            } catch (IOException e) {
            	throw new ReadException(e);
            }
			if (bytesRead <= 0) break;
			try {
	            out.write(buffer, 0, bytesRead);
            } catch (IOException e) {
            	throw new WriteException(e);
            }
			totalRead += bytesRead;
    }
		try {
	        out.flush();
        } catch (IOException e) {
        	throw new WriteException(e);
        }
    }
	/**
	 * Reads until size bytes are in or the stream ends; a short stream leaves trailing zeros,
	 * caught only when assertions are on.
	 */
	public static byte[] readFully(InputStream in, int size) throws IOException {
	    byte[] buffer = new byte[size];
	    int totalRead = 0;
	    int bytesRead;
	    while ((bytesRead = in.read(buffer, totalRead, size - totalRead)) > 0) {
	    	totalRead += bytesRead;
	    }
		assert totalRead == size;
	    return buffer;
	}
	public static final class WriteException extends Exception {
	    public WriteException(IOException e) {
	    	super(e);
	    }
    }
	public static final class ReadException extends Exception {
	    public ReadException(IOException e) {
	    	super(e);
	    }
    }
}
