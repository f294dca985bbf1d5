/*
 * Runs each shell command in a long-lived process started from RootInvoker.SU_COMMAND, kept in a
 * static pool of idle processes. The constructor takes a pooled process or starts one, then writes
 * the command followed by an echo that puts a marker and the command's status ($?) on stderr.
 * Lines read through getStdout come from stdout until it is drained and the marker has been seen,
 * at which point readLine returns null. waitFor drains what is left, takes the status and returns
 * the process to the pool, so each instance needs exactly one waitFor call.
 */
package com.pridatia.TitaniumBackup.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

public final class RootInvoker_SingleShell implements RootInvokerInterface
{
	final private static int BUFFER_SIZE = 2048;
	
	/**
	 * A stderr line starting with this carries the status; for example "[[==]]1" gives 1.
	 */
	final private static String prefix = "[[==]]";
	
	/**
	 * Idle processes shared by all instances; every access holds its lock.
	 */
	final private static Vector<SuProcess> procs = new Vector<SuProcess>();
	
	final private SuProcess proc;
	
	private static final class SuProcess
	{
		/**
		 * Null while a command runs; set by stdout's readLine and cleared by grabExitValue.
		 */
		private Integer exitValue = null;

		private final Process process = (new ProcessBuilder(RootInvoker.SU_COMMAND)).start();

		private final BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()),BUFFER_SIZE);

		private final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()),BUFFER_SIZE)
		{
			@Override
			public String readLine() throws IOException
			{
				// Returns null only when stdout has nothing buffered and the marker was seen or the
				// shell ended, so pending output is read first.
				while(!super.ready())
				{
					if(exitValue!=null)
						return null;
					
					// Other stderr lines are read and dropped; the scan stops at the marker line.
					while(stderr.ready())
					{
						final String line_ = stderr.readLine();
						if(line_.startsWith(prefix))
						{
							exitValue = Integer.parseInt(line_.substring(prefix.length()));
							break;
						}
					}

					// A shell that has ended prints no marker: its own exit value stands in.
					if(exitValue==null)
						try { exitValue = process.exitValue(); } catch (IllegalThreadStateException e) {}

					Misc.wait_ms(1);
				}

				return super.readLine();
			}
		};

		private final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()),BUFFER_SIZE);

		public SuProcess() throws IOException
		{
		}
		
		public int grabExitValue()
		{
			// Only reached after readLine returned null, which happens only once exitValue is set.
			final int ret = exitValue;
			exitValue = null;
			return ret;
		}
	};
	
	public RootInvoker_SingleShell(final String command) throws IOException
	{
		synchronized (procs)
		{
			if(!procs.isEmpty())
				proc = procs.remove(0);
			else
				proc = new SuProcess();
		}
		
		proc.stdin.write(command+"\n");
		// The leading newline puts the marker at the start of a line even when the command's
		// stderr did not end with one.
		proc.stdin.write("echo -e \"\\n"+prefix+"$?\" >&2\n");
		proc.stdin.flush();
	}
	
	public int waitFor() throws InterruptedException, IOException
	{
		while(true)
		{
			final String line = proc.stdout.readLine();
			
			if(line==null)
				break;
		}
		
		final int exitValue = proc.grabExitValue();
		
		synchronized (procs)
		{
			procs.add(proc);
		}
		
		return exitValue;
	}
	
	public BufferedReader getStdout()
	{
		return proc.stdout;
	}
}
