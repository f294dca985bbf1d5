/*
 * Runs a shell command in a long-lived shell process taken from an idle pool kept per SELinux
 * context, starting a new shell when that pool is empty. The constructor writes the command, then
 * two echo lines that print the end marker: the first to stderr followed by the command's exit
 * status ($?), the second to stdout. This lets the reader tell where this command's output ends on
 * each stream. Both output streams are pumped into one chunk queue read through ShellLineReader.
 * getLength drains what is left, takes the exit code, clears it and, while the session is
 * reusable, puts the session back in its pool for the next command.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class PooledShell implements ReaderSource {
  static final String TAG = PooledShell.class.getName();
  
  /**
   * Begins with a newline, so the marker starts a line of its own; the constructor's echo lines
   * print the same characters, the Java "\n" putting a real newline inside the quoted argument.
   */
  static final byte[] END_MARKER;
  
  static {
    byte[] bytes;
    try {
      bytes = "\n[=-#@eNdOfStREaM_.]".getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new RuntimeException();
    }
    END_MARKER = bytes;
  }
  /**
   * Filled once in the static block below with one empty list per context; afterwards only the
   * lists change, so each list is locked on its own.
   */
  private static final HashMap<SelinuxSupport.SelinuxContext, ArrayList<ShellSession>> idlePools;
  
  //----------------------------------------------------------------------------
  
  static final class OutputChunk {
    /**
     * Payload is bytes[start] up to but not including bytes[end]; the array may be longer than the
     * payload.
     */
    public final byte[] bytes;
    public final int start, end;
    
    public OutputChunk(byte[] bytes, int start, int end) {
      this.bytes = bytes;
      this.start = start;
      this.end = end;
    }
  }
  
  static final class OutputCollector {
    final ArrayList<OutputChunk> chunks;
    
    public OutputCollector() {
      this.chunks = new ArrayList<OutputChunk>();
    }
    
    /**
     * Adds up the chunk lengths, copies the chunks in list order into one array and decodes it
     * once. A multibyte character split across two chunks therefore still decodes: chunks holding
     * 3 and 2 bytes give one 5-byte buffer. The list is cleared afterwards, so a second call
     * returns an empty string.
     */
    public final String toText() throws UnsupportedEncodingException {
      int i, textLength = 0;
      
      for (OutputChunk chunk : this.chunks) {
        textLength += (chunk.end - chunk.start);
      }
      
      byte[] buf = new byte[textLength];
      int pos = 0;
      for (OutputChunk chunk : this.chunks) {
        for (i = chunk.start; i < chunk.end; ++i) {
          buf[pos++] = chunk.bytes[i];
        }
      }
      
      this.chunks.clear();
      
      return new String(buf, "UTF-8");
    }
  }
  
  static final class ShellSession {
    //--------------------------------------------------
    // Shared (read-only)
    
    private final Process process;
    public final SelinuxSupport.SelinuxContext pool;
    
    /**
     * Both pumps feed this queue, so stdout and stderr chunks arrive interleaved in arrival order,
     * and StreamChunk.source tells them apart.
     */
    final LinkedBlockingQueue<StreamChunk> chunkQueue = new LinkedBlockingQueue<StreamChunk>();
    
    //--------------------------------------------------
    // Updated
    
    final public BufferedWriter stdin;
    final InputStream stdout, stderr;
    
    /**
     * getLength sets both back to null before the session is reused.
     */
    Integer exitCode = null, exitStatus = null;
    
    final ShellLineReader outputReader;
    
    /**
     * Set true here; getLength returns the session to its pool only while this is still true.
     */
    boolean reusable;
    
    public ShellSession(SelinuxSupport.SelinuxContext ctx) {
      try {
        this.pool = ctx;
        this.reusable = true;
        
        // The context's commandArgs decide which program starts, so each pool holds only shells of
        // its own context.
        ProcessBuilder procBuilder = new ProcessBuilder(ctx.commandArgs);
        
        process = procBuilder.start();
        
        // The wrapped stream is empty. ShellLineReader is also given this ShellSession, whose
        // chunkQueue both pumps feed.
        outputReader = new ShellLineReader(this,
            new InputStreamReader(new ByteArrayInputStream(new byte[0])));
        
        stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 2048);
        stdout = process.getInputStream();
        stderr = process.getErrorStream();
        
        new StreamPump(chunkQueue, stdout);
        new StreamPump(chunkQueue, stderr);
        
        // Written once per new shell, so a pooled shell keeps its OOM adjustment across all its
        // commands.
        ShellCommand.writeOomAdj(stdin, true);
      } catch (Throwable e) { throw sneakyThrow(e); }
    }
    
    /**
     * Only starts a ShellStreamPump for one stream and keeps no state of its own.
     */
    static final class StreamPump {
      public StreamPump(LinkedBlockingQueue<StreamChunk> queue, InputStream source) {
        new ShellStreamPump(this, source, queue).start();
      }
    }

    static final class StreamChunk {
      public final InputStream source;
      public final byte[] data;
      /**
       * Number of valid bytes at the front of data.
       */
      public final int count;
      
      public StreamChunk(InputStream source, byte[] data, int count) {
        this.source = source;
        this.data = data;
        this.count = count;
      }
    }
  }
  
  private final ShellSession process;
  
  //----------------------------------------------------------------------------
  
  static {
    HashMap<SelinuxSupport.SelinuxContext, ArrayList<ShellSession>> pools =
        new HashMap<SelinuxSupport.SelinuxContext, ArrayList<ShellSession>>();
    
    for (SelinuxSupport.SelinuxContext ctx : SelinuxSupport.getContexts()) {
      pools.put(ctx, new ArrayList<PooledShell.ShellSession>());
    }
    
    idlePools = pools;
  }
  
  public PooledShell(String cmd, SelinuxSupport.SelinuxContext ctx) {
    try {
      ArrayList<ShellSession> pool = idlePools.get(ctx);
      
      // Try to pop a preheated shell; otherwise create a new shell.
      synchronized (pool) {
        if (!pool.isEmpty()) {
          // Removing under the pool's lock hands each idle session to exactly one caller.
          this.process = pool.remove(0);
        } else {
          this.process = new ShellSession(ctx);
        }
      }
      
      this.process.stdin.write(cmd + "\n");
      // The stderr echo must come first, because $? then still holds the command's status; once an
      // echo runs, $? would hold the echo's status.
      this.process.stdin.write("echo \"\n[=-#@eNdOfStREaM_.]$?\" >&2\n");
      this.process.stdin.write("echo \"\n[=-#@eNdOfStREaM_.]\"\n");
      this.process.stdin.flush();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  /**
   * Destroys idle sessions only. A session in use at the time is not touched, and getLength puts
   * it into the emptied pool afterwards if it is reusable.
   */
  public static void clearPools() {
    for (ArrayList<ShellSession> pool : idlePools.values()) {
      synchronized (pool) {
        for (ShellSession session : pool) {
          session.process.destroy();
        }
        pool.clear();
      }
    }
  }

  /** Fails if any byte occurs more than once in the end-of-stream marker. */
  static void verifyMarkerBytes() {
    // Indexed by byte value, so a byte met a second time throws at that second occurrence.
    boolean[] seen = new boolean[256];
    for (byte b : END_MARKER) {
      if (seen[b]) {
        throw new RuntimeException();
      }
      seen[b] = true;
    }
  }
  
  //----------------------------------------------------------------------------
  
  @Override
  public final BufferedReader getReader() { return this.process.outputReader; }
  
  @Override
  public final int getLength() {
    try {
      // Skip over any unprocessed output so the shell's buffers don't fill.
      while (this.process.outputReader.readLine() != null);
      
      // Unboxing: exitCode must be set by the time the reader is exhausted, otherwise this throws
      // NullPointerException.
      final int rc = this.process.exitCode;
      // Cleared before pooling, so the next command can't read this command's status.
      this.process.exitCode = this.process.exitStatus = null;
      
      if (this.process.reusable) {
        ArrayList<ShellSession> pool = idlePools.get(this.process.pool);
        synchronized (pool) {
          pool.add(this.process);
        }
      }
      
      return rc;
    } catch (Throwable e) { throw sneakyThrow(e); }
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable, checked or not, propagates unchanged;
    // the RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
