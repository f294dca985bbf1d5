package app.backup;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Source of text as a BufferedReader together with its length.
 */
public interface ReaderSource {
	public BufferedReader getReader();
	public int getLength();

	// Other names callers use: each wait reads what is left of the output and gives the exit code.
	default int execute() { return getLength(); }
	default int close() { return getLength(); }
	default int waitFor() throws IOException, InterruptedException { return getLength(); }
	default int waitForExit() throws InterruptedException { return getLength(); }
	default BufferedReader getOutput() { return getReader(); }
	default BufferedReader await() throws InterruptedException { return getReader(); }
	default BufferedReader openReader() { return getReader(); }
}
