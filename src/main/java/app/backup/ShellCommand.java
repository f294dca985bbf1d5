/*
 * Runs a shell command through PooledShell when usesPooledShell holds and through ShellProcess
 * otherwise. On devices with SELinux the command runs in the context for the caller's app type.
 * getReader and getLength forward to that delegate, so callers read output first and then call
 * getLength for the exit code. It also locates the su binary and supplies the OOM adjustment line
 * that each new pooled shell writes first.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;

/** A class for running Linux shell commands, one way or another. */
public final class ShellCommand implements ReaderSource {
  /** The path to the SU binary, if we know where it is. */
  public static String suPath;
  
  /** OOM adjustment that keeps the shell away from the out-of-memory killer. */
  private static final String OOM_ADJ_VALUE = Integer.toString(-17);
  
  /**
   * $$ expands to the running shell's own PID, so the adjustment applies to that shell; any error
   * from the write goes to /dev/null.
   */
  private static final String OOM_ADJ_COMMAND =
      "echo " + OOM_ADJ_VALUE + " 2>/dev/null >/proc/$$/oom_adj";
  
  private static final String OOM_ADJ_LINE = OOM_ADJ_COMMAND + "\n";
  
  /** Fallback location of the su binary. */
  private static final String defaultSuPath = StoragePaths.dataDirectory + "bin/su";
  
  /**
   * With flush false the line stays buffered and goes out with the caller's later writes.
   */
  public static void writeOomAdj(final Writer out, final boolean flush) {
    try {
      out.write(OOM_ADJ_LINE);
      if (flush) out.flush();
    } catch (Throwable e) { throw sneakyThrow(e); }
  }
  
  /**
   * Checks fixed locations in order and keeps the first one that exists; when none exists, plain
   * "su" leaves the lookup to the search path.
   */
  public static void findSuBinary() {
    if (new File("/system/bin/su").exists()) {
      suPath = "/system/bin/su";
    } else if (new File("/system/xbin/su").exists()) {
      suPath = "/system/xbin/su";
    } else if (new File("/system/su-backup").exists()) {
      suPath = "/system/su-backup";
    } else if (new File("/system/bin/.ext/.su").exists()) {
      suPath = "/system/bin/.ext/.su";
    } else if (new File("/system/bacon").exists()) {
      suPath = "/system/bacon";
    } else if (new File(defaultSuPath).exists()) {
      suPath = defaultSuPath;
    } else {
      suPath = "su";
    }
  }
  
  public static boolean usesPooledShell() {
    // Pooled when LicenseChecker is initialized or the API level is 18 or higher.
    return LicenseChecker.isInitialized() || AppEntry.isApiAtLeast(18);
  }
  
  public static void clearPool() {
    PooledShell.clearPools();
  }
  
  public final ReaderSource delegate;
  /** Other names callers use for delegate. */
  public final ReaderSource shell, process;
  
  public ShellCommand(String cmd) {
    this(SelinuxSupport.SelinuxAppType.OTHER, cmd);
  }
  
  public ShellCommand(SelinuxSupport.SelinuxAppType ctx, String cmd) {
    // Without SELinux every app type maps to DEFAULT, so all commands then share one pool.
    final SelinuxSupport.SelinuxContext domain = (SelinuxSupport.isSelinuxSupported())
        ? ctx.context : SelinuxSupport.SelinuxContext.DEFAULT;
    if (usesPooledShell()) {
      delegate = new PooledShell(cmd, domain);
    } else {
      delegate = new ShellProcess(cmd, domain);
    }
    // All three fields hold the same object.
    shell = process = delegate;
  }
  
  //----------------------------------------------------------------------------
  
  @Override
  public final BufferedReader getReader() { return delegate.getReader(); }
  
  @Override
  public final int getLength() { return delegate.getLength(); }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
