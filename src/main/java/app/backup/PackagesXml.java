package app.backup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Set;

/** A class for interacting with the "packages.xml" file. */
public final class PackagesXml {
  private static final String TAG = PackagesXml.class.getName();
  
  /** The location of the file that we want, on a genuine Android system. */
  private static final File packagesXml = 
      new File(StoragePaths.systemRoot + "packages.xml");
  
  /** An alternative location of the file. */
  private static final File fallbackPackagesXml =
      new File("/dbdata/system/packages.xml");
  
  //////////////////////////////////////////////////////////////////////////////
  /** The packages.xml file that was found, cached after the first lookup. */
  private static File cachedPackagesXml = null;
  
  /**
   * Removes the enabled="..." attribute from the line of each listed package. Returns how many
   * lines changed, or -1 when the file is missing, is in mode 600, or an IOException occurs.
   * Leading spaces are not stripped, so only lines that start with the tag at column zero are
   * matched.
   */
  public static int defrostPackages(Set<String> apps, Context context) {
    final File input = getPackagesXml();
    if (input == null) {
      Log.e(TAG, "The packages.xml file does not exist, even for root !");
      return -1;
    }
    
    // Mode 600 means the system is currently writing the file.
    final String mode = ChmodHelper.getFilePermissions(input.getAbsolutePath());
    if ("600".equals(mode)) {
      Log.e(TAG, "The packages.xml file is currently being written to by the system.");
      return -1;
    }
    
    // The edited copy is built in the app's files directory. It replaces the original only when at
    // least one line changed.
    final File output = new File(context.getFilesDir(), "packages.xml");

    final String[] tests = { "<package name=\"", "<updated-package name=\"" };
    
    int updates = 0;
    try {
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(new FileInputStream(input)));
      
      BufferedWriter writer =
          new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output)));
      
      String line;
      while ((line = reader.readLine()) != null) {
        for (String t : tests) {
          if (!line.startsWith(t)) { continue; }
          
          // The package name runs from just after the tag's opening quote to the next quote.
          int start = t.length();
          int end = line.indexOf('"', start);
          
          final String name = line.substring(start, end);
          if (apps.contains(name)) {
            start = line.indexOf(" enabled=\"");
            if (start != -1) {
              // Adding 10 skips the ten characters of ` enabled="`. The +1 keeps the closing quote
              // inside the cut, so `<package name="a" enabled="2" x>` becomes `<package name="a"
              // x>`, with the leading space removed too.
              end = line.indexOf('"', start + 10) + 1;
              if (end != -1) {
                Log.i(TAG, "Force-defrosting package: " + name);
                
                line = line.substring(0, start) + line.substring(end);
                ++updates;
              }
            }
          }
          // A line matches at most one tag, whether or not its package is in the set.
          break;
        }
        
        writer.write(line);
        writer.write('\n');
      }
      
      writer.close();
      reader.close();
      
      // Ownership and mode are set on the copy before the move, so the replaced file carries them.
      // Mode 664 also differs from the 600 that this class treats as a file still being written.
      if (updates != 0) {
        // Fix ownership and permissions.
        ShellUtils.setOwner(1000, 1000, output.getAbsolutePath());
        ShellUtils.chmodPath("664", output.getAbsolutePath());
        
        // Replace the existing file.
        ShellUtils.moveFile(output.getAbsolutePath(), input.getAbsolutePath());
      } else {
        // Remove the temporary file that was created.
        output.delete();
      }
      
    } catch (IOException e) {
      e.printStackTrace();
      updates = -1;
    }
    
    return updates;
  }
  
  /**
   * Returns null when the package is not installed.
   */
  public static Integer getVersionCode(String packageName, PackageManager packageManager) {
    try {
      return packageManager.getPackageInfo(packageName, 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) { return null; }
  }
  
  /**
   * Extracts the code path from the part of a packages.xml line that follows codePath=". Returns
   * null unless the path is a system application path ending in ".apk"; on Lollipop or later, a
   * directory path is turned into the path of the APK inside it.
   */
  static String extractCodePath(String suffix) {
    final int quote = suffix.indexOf('"');
    if (quote == -1) {
      return null;
    }
    
    final String path = suffix.substring(0, quote);
    final boolean sys = BackupOps.isSystemAppPath(path);
    // On Lollipop or later, a directory path repeats its last segment as the APK name:
    // "/system/app/Foo" gives "/system/app/Foo/Foo.apk". A path already ending in ".apk" passes
    // the next check on any release.
    if (AppEntry.isLollipopOrLater() && sys && !path.endsWith(".apk")) {
      return path + path.substring(path.lastIndexOf('/')) + ".apk";
    }
    if (sys && path.endsWith(".apk")) {
      return path;
    }
    
    return null;
  }
  
  /** Returns the application's code path, from packages.xml. */
  public static String findCodePath(AppEntry app) {
    // A line matches only when codePath directly follows the name attribute. The result is null
    // when no valid path is found or the file is missing.
    final String suffix = "name=\"" + app.packageName + "\" codePath=\"";
    
    final String plain = "<package " + suffix;
    final String upd = "<updated-package " + suffix;
    final CodePathScanner scanner = new CodePathScanner(plain, upd);
    
    return (String) scanner.parse();
  }
  
  /** Retrieves the set of updated system applications, from packages.xml. */
  public static Set<String> getUpdatedCodePaths() {
    // Never null: an empty set is returned when the file is missing.
    return (Set) new UpdatedCodePaths().parse();
  }
  
  /** Finds the "packages.xml" file to use, caching the result. */
  private static File getPackagesXml() {
    // The first existing location wins. When neither exists, nothing is cached, so the lookup runs
    // again on the next call.
    if (cachedPackagesXml == null) {
      if (ShellUtils.fileExists(packagesXml)) {
        cachedPackagesXml = packagesXml;          
      } else if (ShellUtils.fileExists(fallbackPackagesXml)) {
        // Make sure each of our parent directories are accessible.
        ShellUtils.repairAccessRights(fallbackPackagesXml.getParentFile());
        cachedPackagesXml = fallbackPackagesXml;
      }
    }
    return cachedPackagesXml;
  }
  
  ////////////
  
  /** Scans each line in the packages.xml file, returning some user-defined result type. */
  abstract static class LineScanner<T> {
    /**
     * reset runs before every read attempt, so subclasses must clear all their state there.
     * emptyResult is returned only when no packages.xml location exists.
     */
    public abstract void reset();
    /**
     * Processes the specified line from the XML file. Returns true to keep reading, false to stop.
     */
    public abstract boolean accept(String line);
    public abstract T emptyResult();
    public abstract T result();
    
    public final T parse() {
      final File packagesXml = getPackagesXml();
      if (packagesXml == null) {
        Log.e(TAG, "The packages.xml file does not exist, even for root !");
        return emptyResult();
      }
      
      // A FileNotFoundException, including the mode 600 case below, sleeps 250 ms and retries with
      // no limit. Other IO and interrupt errors end the loop and return whatever result() holds
      // after the partial scan.
      boolean repeat = false;
      do {
        try {
          // Reset the scanner.
          reset();
          repeat = false;
          
          // Keeps the InterruptedException handler below reachable for the compiler.
          if (false) {
            throw (InterruptedException) null;
          }
          
          final String mode = ChmodHelper.getFilePermissions(packagesXml.getAbsolutePath());
          if ("600".equals(mode)) {
            throw new FileNotFoundException();
          }
          
          // Copy the XML file to a temporary file, then read that copy.
          FifoPipe tmpFile = new FifoPipe(AppContext.appContext);
          ShellCommand catCmd = new ShellCommand(
              MainActivity.toolPrefix + " cat \"" +
              packagesXml.getAbsolutePath() + "\" > \"" + tmpFile.file.getAbsolutePath() + "\"");
          BufferedReader packagesStream =
              new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile.file)));
          
          // Read each line from the file.
          String line;
          while ((line = packagesStream.readLine()) != null) {
            if (!accept(line)) {
              break;
            }
          }
          
          // Discard the rest of the file.
          while ((line = packagesStream.readLine()) != null) { }
          packagesStream.close();
          
          // The copy command is waited on only after its output has been read to the end. Its exit
          // code is ignored.
          catCmd.delegate.getLength();
          tmpFile.file.delete();
          tmpFile = null;
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          ShellUtils.sleepMillis(250);
          repeat = true;
        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } while (repeat);
      
      return result();
    }
  }
}
