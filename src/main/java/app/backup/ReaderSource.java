package app.backup;

import java.io.BufferedReader;

/**
 * Source of text as a BufferedReader together with its length.
 */
public interface ReaderSource {
	public BufferedReader getReader();
	public int getLength();
}
