/*
 * Starts an external command with its error output merged into standard output; waitFor reads and
 * discards that combined output to end of stream, then returns the exit code.
 */
package com.pridatia.TitaniumBackup.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class NormalInvoker {
	private final Process process;
	
	public NormalInvoker(List<String> command) throws IOException {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
	}
	
	public NormalInvoker(String[] command) throws IOException {
		this(Arrays.asList(command));
	}
	
	public int waitFor() throws InterruptedException, IOException {
		InputStream in = process.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			while (in.read(buffer) != -1) {
				// discard output
			}
		} finally {
			in.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
		}
		// Waiting only after the output is drained keeps the child from stalling on a full pipe.
		return process.waitFor();
	}
}
