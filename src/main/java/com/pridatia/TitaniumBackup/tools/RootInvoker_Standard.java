/*
 * Starts a fresh process from RootInvoker.SU_COMMAND for each instance, writes the command and a
 * newline, then closes stdin so the shell reaches end of input after that one command. Output is
 * read through getStdout; waitFor blocks until the process exits.
 */
package com.pridatia.TitaniumBackup.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class RootInvoker_Standard implements RootInvokerInterface
{
	final private static int BUFFER_SIZE = 2048;
	
	private final Process process = (new ProcessBuilder(RootInvoker.SU_COMMAND)).start();
	
	private final BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()),BUFFER_SIZE);
	private final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()),BUFFER_SIZE);
	
	public RootInvoker_Standard(final String command) throws IOException
	{
		stdin.write(command);
		stdin.write("\n");
		stdin.close();
	}
	
	public int waitFor() throws InterruptedException, IOException
	{
		process.waitFor();
		return 0; // XXX : the exit value is fake
	}
	
	public BufferedReader getStdout()
	{
		return stdout;
	}
}
