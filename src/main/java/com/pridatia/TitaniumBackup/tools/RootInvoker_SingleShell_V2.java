/*
 * Keeps a static pool of reusable shell processes like the single-shell invoker, but reads stdout
 * and stderr as raw bytes on two threads per process that feed one shared queue. Each command is
 * followed by echoes that write an end marker plus $? to stderr and the marker alone to stdout.
 * Each thread strips the marker from its stream, queues the bytes before it as a chunk, then
 * queues an end chunk holding the number after the marker. The virtual reader splits stdout chunks
 * at '\n' into UTF-8 lines, drops stderr data, and returns null once both end chunks have arrived.
 * waitFor then takes the stderr status and repools the shell only if it is still alive.
 */
package com.pridatia.TitaniumBackup.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class RootInvoker_SingleShell_V2 implements RootInvokerInterface
{
	final private static int BUFFER_SIZE = 2048;
	
	final private static String endMarker_s = "\n[=-#@eNdOfStREaM_.]";
	final private static byte[] endMarker;
	
	/**
	 * UTF-8 is a charset every Java runtime must support, so the catch is not reached in practice.
	 */
	static
	{
		try
		{
			endMarker = endMarker_s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException();
		}
	}
	
	final private static ArrayList<SuProcess> procs = new ArrayList<RootInvoker_SingleShell_V2.SuProcess>();
	
	final private SuProcess proc;
	
	/**
	 * The reader's simple restart on a mismatch can only miss a match if a marker byte repeats, so
	 * repeated bytes are rejected here.
	 */
	private static void checkConsistency()
	{
		boolean[] bytesSeen = new boolean[256];
		
		for(byte _byte : endMarker)
		{
			if(bytesSeen[_byte])
				throw new RuntimeException();
			
			bytesSeen[_byte] = true;
		}
	}
	
	private static final class SuProcess
	{
		/**
		 * Each is null until the end chunk for its stream is taken; readLine returns null only
		 * when both are set.
		 */
		private Integer exitValue_stderr = null;
		private Integer exitValue_stdout = null;
		
		private final Process process = (new ProcessBuilder(RootInvoker.SU_COMMAND)).start();

		private final BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()),BUFFER_SIZE);

		private final InputStream stdout = process.getInputStream();
		private final InputStream stderr = process.getErrorStream();
		
		private static final class ByteArrayRange
		{
			public final byte[] array;
			
			public final int begin;
			public final int afterEnd;
			
			public ByteArrayRange(final byte[] array,final int begin,final int afterEnd)
			{
				this.array = array;
				this.begin = begin;
				this.afterEnd = afterEnd;
			}
		}
		
		private static final class ByteArrays
		{
			private final ArrayList<ByteArrayRange> myData = new ArrayList<ByteArrayRange>();
			
			public boolean isEmpty()
			{
				return myData.isEmpty();
			}
			
			public void addArrayRange(final byte[] currentBuffer,final int firstIdx,final int afterLastIdx)
			{
				if(afterLastIdx>firstIdx)
					myData.add(new ByteArrayRange(currentBuffer, firstIdx, afterLastIdx));
			}
			
			private int totalLength()
			{
				int total = 0;
				
				for(ByteArrayRange arrayRange : myData)
				{
					total += (arrayRange.afterEnd-arrayRange.begin);
				}
				
				return total;
			}
			
			public String toString_and_clear() throws UnsupportedEncodingException
			{
				final byte[] temp = new byte[totalLength()];
				int ptr = 0;
				
				for(ByteArrayRange arrayRange : myData)
				{
					for(int i=arrayRange.begin;i<arrayRange.afterEnd;i++)
						temp[ptr++] = arrayRange.array[i];
				}
				
				myData.clear();
				
				return new String(temp,"UTF-8");
			}
		}
		
		/**
		 * A null buffer marks an end chunk whose bytesInBuffer holds the status. A null stream
		 * means a stream ended.
		 */
		private static final class Line
		{
			public final InputStream is;
			public final byte[] buffer;
			public final int bytesInBuffer;
			
			public Line(final InputStream is,final byte[] buffer,final int bytesInBuffer)
			{
				this.is = is;
				this.buffer = buffer;
				this.bytesInBuffer = bytesInBuffer;
			}
		}
		
		private final LinkedBlockingQueue<Line> myQueue;

		/**
		 * Cleared when either stream ends, which keeps a dead shell out of the pool.
		 */
		private boolean isShellAlive = true;
		
		private static final class Enqueuer
		{
			public Enqueuer(final LinkedBlockingQueue<Line> queue,final InputStream is)
			{
				new Thread()
				{
					// Count of marker bytes matched so far. It can carry over into the next chunk,
					// so a marker split across reads is still found.
					private int nbrMatchingBytes;
					private byte[] myBuffer = null;
					private int theBufferSize;
					
					private void reset()
					{
						nbrMatchingBytes = 0;
						myBuffer = null;
					}
					
					@Override
					public void run()
					{
						checkConsistency();
						
						try
						{
							reset();
							
							while(true)
							{
								assert(nbrMatchingBytes<endMarker.length);
								// Each chunk gets a fresh array because the reader keeps
								// references to queued arrays until a line is complete.
								myBuffer = new byte[BUFFER_SIZE];
								theBufferSize = 0;
								final int maxBytesToRead = BUFFER_SIZE-(endMarker.length-1); // Maximum number of bytes to read without overflowing the buffer without the risk of losing partially matching data.
								// Blocks for at least one byte, otherwise takes what is available
								// up to the cap. With the 20-byte marker the cap is 2029; up to 19
								// carried matched bytes fill the buffer to exactly 2048.
								final int nbrBytesToRead = Math.min(Math.max(1, is.available()),maxBytesToRead);
								boolean theEnd = false;
								
								for(int i=0;i<nbrBytesToRead;i++)
								{
									final int rawData = is.read();
									if(rawData==-1)
									{
										queue.put(new Line(null,null,0));
										throw new Exception("Unexpected end of stream !");
									}
									
									final byte data = (byte)rawData;
									
									if(data==endMarker[nbrMatchingBytes])
									{
										nbrMatchingBytes++;
										if(nbrMatchingBytes==endMarker.length)
										{
											theEnd = true;
											break;
										}
									}
									else
									{
										// The held partial match was data after all, so it is
										// written out before the current byte.
										for(int k=0;k<nbrMatchingBytes;k++)
											myBuffer[theBufferSize++] = endMarker[k];
										
										if(endMarker[0]==data)
											nbrMatchingBytes = 1;
										else
										{
											myBuffer[theBufferSize++] = data;
											nbrMatchingBytes = 0;
										}
									}
								}
								
								// May be empty, for example when every byte read so far is part of
								// a pending match.
								queue.put(new Line(is,myBuffer,theBufferSize));
								
								if(theEnd)
								{
									String exitValue = "";
									
									while(true)
									{
										final int rawData = is.read();
										if(rawData==-1)
										{
											queue.put(new Line(null,null,0));
											throw new Exception("Unexpected end of stream !");
										}
										
										// Only the digits of $? and a newline follow the marker,
										// so one byte per char is enough.
										final char data = (char)rawData;
										
										if(data=='\n')
											break;
										else
											exitValue = exitValue + data;
									}
									
									final int exitValue_i;
									
									// The stdout echo prints nothing after the marker, so its
									// status reads as 0; stderr "…]1" gives 1.
									if(exitValue.length()!=0)
										exitValue_i = Integer.parseInt(exitValue);
									else
										exitValue_i = 0;

									queue.put(new Line(is,null,exitValue_i));
									// Starts matching afresh for the next command on this pooled
									// shell.
									reset();
								}
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
		
		/**
		 * Only readLine is overridden; the empty stream just gives the reader the source it
		 * requires.
		 */
		private final BufferedReader stdout_virtual = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0])))
		{
			private final ByteArrays currentLine = new ByteArrays();
			private byte[] currentBuffer = null;
			private int currentBufferPtr;
			private int currentBufferSize;
			
			@Override
			public String readLine() throws IOException
			{
				try
				{
					while(true)
					{
						if(currentBuffer==null)
						{
							if(exitValue_stdout==null||exitValue_stderr==null)
							{
								final Line line = myQueue.take();
								
								// A stream ended, so both statuses are forced to -1 and the next
								// pass returns the partial line or null.
								if(line.is==null)
								{
									Log.e(RootInvoker_SingleShell_V2.class.getName(),"Root shell has terminated unexpectedly.");
									isShellAlive = false;
									exitValue_stdout = exitValue_stderr = -1;
								}
								else if(line.is==stdout)
								{
									if(line.buffer==null)
										exitValue_stdout = line.bytesInBuffer;
									else
									{
										currentBuffer = line.buffer;
										currentBufferSize = line.bytesInBuffer;
										currentBufferPtr = 0;
									}
								}
								else if(line.is==stderr)
								{
									if(line.buffer==null)
										exitValue_stderr = line.bytesInBuffer;
								}
							}
							else
								return currentLine.isEmpty() ? null : currentLine.toString_and_clear();
						}
						else
						{
							final int firstIdx = currentBufferPtr;
							
							while(true)
							{
								if(currentBufferPtr>=currentBufferSize)
								{
									// No newline in the rest of this chunk, so the range is held
									// and the line continues into the next stdout chunk.
									currentLine.addArrayRange(currentBuffer, firstIdx, currentBufferPtr);
									currentBuffer = null;
									break;
								}
								
								if(currentBuffer[currentBufferPtr++]=='\n')
								{
									currentLine.addArrayRange(currentBuffer, firstIdx, currentBufferPtr-1);
									return currentLine.toString_and_clear();
								}
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the read with null, as at the end of output.
					e.printStackTrace();
				}
					
				return null;
			}
		};
		
		public int grabExitValue()
		{
			// $? comes from the stderr echo. Both fields are reset so the next command's readLine
			// waits again.
			final int ret = exitValue_stderr;
			exitValue_stderr = null;
			exitValue_stdout = null;
			return ret;
		}
		
		public SuProcess() throws IOException
		{
			myQueue = new LinkedBlockingQueue<SuProcess.Line>();
			// Both threads put into the same queue, so readLine waits on both streams in whatever
			// order their chunks arrive.
			new Enqueuer(myQueue,stdout);
			new Enqueuer(myQueue,stderr);
		}
	};
	
	public RootInvoker_SingleShell_V2(final String command) throws IOException
	{
		synchronized (procs)
		{
			if(!procs.isEmpty())
				proc = procs.remove(0);
			else
				proc = new SuProcess();
		}
		
		proc.stdin.write(command+"\n");
		proc.stdin.write("echo \""+endMarker_s+"$?\" >&2\n"); // Print the end marker on stderr
		proc.stdin.write("echo \""+endMarker_s+"\"\n");       // Print the end marker on stdout
		proc.stdin.flush();
	}
	
	public int waitFor() throws InterruptedException, IOException
	{
		while(true)
		{
			final String line = proc.stdout_virtual.readLine();
			
			if(line==null)
				break;
		}
		
		final int exitValue = proc.grabExitValue();
		
		if(proc.isShellAlive)
		{
			synchronized (procs)
			{
				procs.add(proc);
			}
		}
		
		return exitValue;
	}
	
	public BufferedReader getStdout()
	{
		return proc.stdout_virtual;
	}
}
