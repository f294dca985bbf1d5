package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Class containing utilities for dealing with the set of running processes. */
public final class ProcessManager {
  private static final String TAG = ProcessManager.class.getName();
  /**
   * On API 11 and later, apps are stopped by package name with am force-stop. Older releases kill
   * the PID instead.
   */
  private static final boolean supportsForceStop = AppEntry.isApiAtLeast(11);
  
  /** Packages whose running processes are never killed. */
  static private final HashSet<String> systemProcesses;
  
  static {
    // Only confirmAndKill skips these packages. killApp and forceStop do not consult this set.
    systemProcesses = new HashSet<String>();
    systemProcesses.add("uk.co.lilhermit.android.TrackballAlertPro");
    systemProcesses.add("com.android.phone");
    systemProcesses.add("com.android.wallpaper");
  }
  
  public static final class KillPolicy {
    /** Setting this value causes the activity to ask us whether to skip/continue/kill. */
    public static final int ASK = 1;
    
    /** Setting this value causes the activity to automatically kill any running processes. */
    public static final int KILL = 2;
    
    /** Setting this value causes the activity to automatically skip running processes. */
    public static final int SKIP = 3;

    private static final int[] ALL = { ASK, KILL, SKIP };

    /** We never need to instantiate this class. */
    protected KillPolicy() {}
  }
  
  public static final class RunState {
    /** The application was running and was successfully terminated. */
    public static final int KILLED = 1;
    /** The application was not running in the first place. */
    public static final int NOT_RUNNING = 2;
    /** The application was running but we were unable to kill it. */
    public static final int KILL_FAILED = 3;

    private static final int[] ALL = { KILLED, NOT_RUNNING, KILL_FAILED };

    /** Returns all run states. */
    public static int[] values() {
      // Returns a copy, so callers cannot change ALL.
      return (int[]) ALL.clone();
    }
    
    protected RunState() {}
  }
  
  //////////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns RunState.KILLED if a package was running and successfully killed, or
   * RunState.KILL_FAILED if the package was running but we failed to kill it, or
   * RunState.NOT_RUNNING if the package was not running in the first place.
   */
  public static int killApp(LabeledText pkg) {
    // If listing fails, pids stays null, findPid logs "Unknown", and the result is NOT_RUNNING.
    Map<String, Integer> pids = null;
    try {
      pids = ProcessManager.listProcesses();
    } catch (Throwable e) {
      Log.e(TAG, "Exception while enumerating processes", e);
    }
    
    Integer pid = ProcessManager.findPid(pids, pkg);
    if (pid != null) {
      return (forceStop(pid, pkg.packageName)) ?
          RunState.KILLED : RunState.KILL_FAILED;
    }
    
    return RunState.NOT_RUNNING;
  }
  
  /**
   * Looks up the PID of the processes with the specified package name, or null if no process with
   * that name is currently running.
   */
  private static Integer findPid(Map<String, Integer> pids, LabeledText pkg) {
    // A null map means the listing failed. It is reported as unknown and yields null, the same as
    // a package that is not running.
    Integer pid = null;

    String status;
    if (pids == null) {
      status = "Unknown";
    } else if (pids.containsKey(pkg.packageName)) {
      status = "Running";
      pid = pids.get(pkg.packageName);
    } else {
      status = "Not running";
    }
    
    Log.i(TAG, pkg.label + " => Status = " + status);
    
    return pid;
  }

  /**
   * Lists the currently running processes. Maps process names to process IDs.
   */
  private static HashMap listProcesses() throws IOException {
    Log.i(TAG, "Listing running processes");
    
    HashMap pids = null;
    
    // The header row gives the column where the command name starts. Each data row is cut from
    // that column up to the first space.
    ShellCommand c = new ShellCommand(MainActivity.toolPrefix + " ps -w");
    
    // Find the column where the command name starts.
    BufferedReader r = c.delegate.getReader();
    // A missing header line throws here. Callers catch it as a Throwable.
    String s = r.readLine();
    int idx = s.indexOf("COMMAND");
    if (idx == -1) {
      idx = s.indexOf("Command");
    }
    assert(idx != -1);

    pids = new HashMap();
    String name;
    int pid, i;
    while ((s = r.readLine()) != null) {
      // The PID is read from the first five characters of each row, trimmed. A row without a
      // number there throws NumberFormatException, which ends the whole listing.
      pid = Integer.parseInt(s.substring(0, 5).trim());
      name = s.substring(idx);
      if ((i = name.indexOf(' ')) != -1) {
        name = name.substring(0, i);
      }
      Log.d(TAG, "Extracted process name: \"" + name + "\"");
      
      // When several processes share a name, the last row listed wins.
      pids.put(name, pid);
    }

    // Waits for ps to finish, after all of its output has been read.
    c.delegate.getLength();
    
    return pids;
  }
  
  /**
   * Kills all running processes that match the specified string.
   */
  public static void killAll(final String packageName) {
    final ShellCommand cmd =
        new ShellCommand(MainActivity.toolPrefix + " killall " + packageName);
    cmd.delegate.getLength();
  }
  
  /** 
   * Asks the user whether or not they want to continue backing up the specified applications.
   * This is only done if the application is currently running.
   */
  public static void confirmAndKill(final AppEntry pkg, int modalButton,
      final Runnable okay, final Runnable skip, final Activity activity) {
    // Restorable entries run okay at once, without looking at processes.
    if (pkg.isRestorable()) {
      okay.run();
      return;
    }
    
    Log.i(TAG, new StringBuilder().append("Will look for \"").append(pkg.packageName)
        .append("\" in running processes.").toString());

    HashMap pids = null;
    try {
      pids = listProcesses();
    } catch (Throwable e) {
      Log.e(TAG, "Exception while enumerating processes", e);
    }
    
    final Integer pid = findPid(pids, pkg);
    // A package that is not running, cannot be looked up, or is in systemProcesses runs okay
    // directly.
    if (pid != null && !ProcessManager.systemProcesses.contains(pkg.packageName)) {
      if (modalButton == KillPolicy.ASK) {
        // Ask the user if we should kill.
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.killApp_title);
        alert.setMessage(activity.getString(R.string.killApp_message, pkg.name));

        // After the user chooses, each listener runs exactly one of okay or skip.
        alert.setPositiveButton(R.string.yes, new KillConfirmListener(pid, pkg, okay));
        alert.setNegativeButton(R.string.no, new SkipListener(skip));
        alert.show();
        
        return; // Don't run okay; it'll be called by the dialog.
      } else if (modalButton == KillPolicy.KILL) {
        // The result of forceStop is not checked; okay runs either way.
        forceStop(pid, pkg.packageName);
      } else if (modalButton == KillPolicy.SKIP) {
        skip.run();
        return;
      } else {
        // An unknown policy runs neither callback.
        return;
      }
    }
    
    okay.run();
  }
  
  /** Sends a stop (SIGSTOP) or continue (SIGCONT) signal to the specified application. */
  public static void setStopped(final AppEntry pkg, final boolean stopped) {
    try {
      // Keep the exception handlers below reachable for the compiler.
      if (false) {
        throw (InterruptedException) null;
      }
      if (false) {
        throw (IOException) null;
      }
      // killall matches by process name, so every process named after the package receives the
      // signal.
      new ShellCommand(MainActivity.toolPrefix + " killall -s"
          + ((stopped) ? " STOP" : " CONT") + " " + pkg.packageName).delegate.getLength();
    } catch (InterruptedException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
  }
  
  /////////////////////////////////
  
  /**
   * Kills a running application. Returns a boolean as to whether we succeeded.
   */
  public static boolean forceStop(final int pid, final String packageName) {
    // pid is used only by the kill fallback.
    if (supportsForceStop) {
      try {
        final ShellCommand command =
            new ShellCommand(SelinuxSupport.SelinuxAppType.AM, "/system/bin/am force-stop " + packageName);
        final int exitCode = command.delegate.getLength();
        // An exit code of 0x86 is also accepted as success on Lollipop or later.
        return (exitCode == 0 || (AppEntry.isLollipopOrLater() && exitCode == 0x86));
      } catch (Throwable e) {
        Log.e(TAG, "Exception while force-stopping package: " + packageName, e);
        return false;
      }
    } else {
      try {
        final ShellCommand command = new ShellCommand(MainActivity.toolPrefix + " kill " + pid);
        final int exitCode = command.delegate.getLength();
        return (exitCode == 0);
      } catch (Throwable e) {
        Log.e(TAG, "Exception while killing process: " + pid, e);
        return false;
      }
    }
  }
}
