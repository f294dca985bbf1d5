/*
 * Collects helpers that run busybox commands as root through RootInvoker, plus small string,
 * Intent and threading utilities. Each root helper builds one command line with its paths in
 * double quotes and waits for the process. On an exception it prints the stack trace and returns
 * null, false or zero, or does nothing.
 */
package com.pridatia.TitaniumBackup.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Misc {
	/**
	 * Pads a non-negative number with leading zeros by adding 10^fixedLength and dropping the
	 * leading '1': (7, 3) gives 1007, then "007". 10^fixedLength must fit in an int, so
	 * fixedLength can be at most 9.
	 */
	public static String int2string_fixedLength(int i, int fixedLength) {
		int tmp = 1;
		for (int j=0; j < fixedLength; ++j)
			tmp *= 10;
		assert (i < tmp);
		tmp += i;
		
		String result = Integer.toString(tmp);
		result = result.substring(1);
		return result;
	}
	
	/**
	 * Keeps empty fields: "a||b" gives [a, "", b], "a|" gives [a, ""], and "" gives [""], so the
	 * list is never empty.
	 */
	public static ArrayList<String> split(String data, char sep) {
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		for (int i=0; i<data.length(); ++i)
			if (data.charAt(i) == sep) {
				result.add(data.substring(start, i));
				start = i+1;
			}
		result.add(data.substring(start, data.length()));
		return result;
	}
	
	public static void wait_ms(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean existsForRoot(File file) {
		return existsForRoot( file.getAbsolutePath() );
	}
	/**
	 * Returns true only when the first line printed by ls -d equals the path exactly; any other
	 * output, including none, yields false.
	 */
	public static boolean existsForRoot(String thePath) {
		try {
			RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " ls --color=never -d \""+thePath+"\"");
			
			String line = rootInvoker.getStdout().readLine();
			rootInvoker.waitFor();
			
			return thePath.equals(line);    // the path exists if ls echoes it back
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Calls "find -print0" for the given thePaths.
	 * 
	 * @param thePaths
	 * @return The last modification date (1970-based, expressed in millisecs, as returned by getLastModified()), or NULL if unable to find
	 */
	public static Long getLastModifiedForRoot_recursive(String[] thePaths) {
		// find lists every file under the paths, separated by NUL bytes so that names with spaces
		// survive xargs, and stat -c %Y prints each file's modification time in seconds. The
		// largest value is kept: outputs 100 and 250 give 250000 ms. An empty array, no output, or
		// any unparsable line gives null.
		Long result;
		
		if (thePaths.length == 0)
			result = null;
		else {
			StringBuilder cmd = new StringBuilder();
			cmd.append(MainActivity.BUSYBOX_EXECUTABLE).append(" find");
			for (String path : thePaths)
				cmd.append(" \"").append(path).append("\"");
			cmd.append(" -print0 | ").append(MainActivity.BUSYBOX_EXECUTABLE).append(" xargs -0 ").append(MainActivity.BUSYBOX_EXECUTABLE).append(" stat -c %Y");
			
			try {
				RootInvoker rootInvoker = new RootInvoker(cmd.toString());
				
				BufferedReader stdout = rootInvoker.getStdout();
				long lastModified = Long.MIN_VALUE;
				while (true) {
					String line = stdout.readLine();
					if (line == null)
						break;
					
					lastModified = Math.max(lastModified, Long.parseLong(line));
				}
				rootInvoker.waitFor();
				
				if (lastModified == Long.MIN_VALUE)
					result = null;
				else
					result = lastModified * 1000L;    // Convert epoch to millisecs, like other Java methods
			} catch (Throwable e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 *
	 * @param thePath
	 * @return size in Bytes, or NULL if unable to get
	 */
	public static Long getSizeForRoot_Bytes(String thePath) {
		Long result;
		try {
			// -L follows symlinks, so the size reported is that of the target file.
			final String cmd = MainActivity.BUSYBOX_EXECUTABLE + " stat -L -c %s \"" + thePath + "\"";
			RootInvoker rootInvoker = new RootInvoker(cmd);
			
			String line = rootInvoker.getStdout().readLine();
			rootInvoker.waitFor();
			
			result = line == null ? null : Long.parseLong(line);
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 *
	 * @param thePath
	 * @return size in kilo-Bytes (1024*bytes), or NULL if unable to get
	 */
	public static Long getSizeForRoot_kB(String thePath) {
		Long result;
		try {
			final String cmd = MainActivity.BUSYBOX_EXECUTABLE + " du -H -s \"" + thePath + "\"";
			RootInvoker rootInvoker = new RootInvoker(cmd);
			
			String line = rootInvoker.getStdout().readLine();
			rootInvoker.waitFor();
			if (line == null)
				result = null;
			else {
				// du -s prints one total line: the size, a tab, then the path. The text before the
				// tab is parsed; a line without a tab throws and ends in null.
				int idx = line.indexOf('\t');
				result = Long.parseLong(line.substring(0, idx));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	/**
	 * These variants map an unavailable size to 0, so callers cannot tell a missing path from an
	 * empty one.
	 */
	public static long getSizeForRoot_orZero_kB(String thePath) {
		Long result = getSizeForRoot_kB(thePath);
		return result != null ? result : 0L;
	}
	public static long getSizeForRoot_orZero_Bytes(String thePath) {
		Long result = getSizeForRoot_Bytes(thePath);
		return result != null ? result : 0L;
	}
	
	/** Reads a symbolic link. */
	public static String getSymlinkTargetForRoot(String thePath) {
		try {
			String cmd = MainActivity.BUSYBOX_EXECUTABLE + " readlink \"" + thePath + "\"";
			RootInvoker rootInvoker = new RootInvoker(cmd);
			
			// Only the first output line is returned; the result is null when readlink prints
			// nothing.
			String theTarget = rootInvoker.getStdout().readLine();
			rootInvoker.waitFor();
			return theTarget;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * All files go to a single rm call, and its outcome is not checked.
	 */
	public static void removeFilesForRoot(List<String> files) {
		StringBuilder cmd = new StringBuilder();
		try {
			cmd.append(MainActivity.BUSYBOX_EXECUTABLE).append(" rm");
			for (String file : files)
				cmd.append(" \"").append(file).append("\"");
			
			RootInvoker rootInvoker = new RootInvoker(cmd.toString());
			rootInvoker.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void mvForRoot(String src, String dst) {
		try {
			RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " mv \"" + src + "\" \"" + dst + "\"");
			rootInvoker.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void doChownForRoot(int UID, int GID, String path) {
		doChownForRoot(UID, GID, new String[]{ path });
	}
	/**
	 * Null entries are skipped; UID and GID are passed as numbers joined as "UID:GID".
	 */
	public static void doChownForRoot(int UID, int GID, String[] paths) {
		String cmd = MainActivity.BUSYBOX_EXECUTABLE + " chown " + UID + ":" + GID;
		for (String path : paths)
			if (path != null)
				cmd += " \"" + path + "\"";
		try {
			RootInvoker rootInvoker = new RootInvoker(cmd);
			rootInvoker.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void doChmodRecursiveForRoot(String rights, String path) {
		doChmodRecursiveForRoot(rights, new String[]{ path });
	}
	/**
	 * This method executes a chmod on the given paths
	 * @param rights
	 * @param paths the files/folders to chmod (notice: and all files/folders in it)
	 */
	public static void doChmodRecursiveForRoot(String rights, String[] paths) {
		// Null paths are skipped, as in the chown and mkdir helpers.
		String cmd = MainActivity.BUSYBOX_EXECUTABLE + " chmod -R " + rights;
		for (String path : paths)
			if (path != null)
				cmd += " \"" + path + "\"";
		try {
			RootInvoker rootInvoker = new RootInvoker(cmd);
			rootInvoker.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void mkdirForRoot(String path) {
		mkdirForRoot(new String[]{ path });
	}
	public static void mkdirForRoot(String[] paths) {
		String cmd = MainActivity.BUSYBOX_EXECUTABLE + " mkdir";
		for (String path : paths)
			if (path != null)
				cmd += " \"" + path + "\"";
		try {
			RootInvoker rootInvoker = new RootInvoker(cmd);
			rootInvoker.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The bundled "reboot" asset is copied into the app's files directory and made executable only
	 * when it is not already there. If extraction fails, the error is printed and the run is still
	 * attempted.
	 */
	public static void rebootDevice(Context context, boolean toRecovery) {
		final File localReboot = new File(context.getApplicationContext().getFilesDir(), "reboot");
		if (!localReboot.isFile()) {
			try {
				MainActivity.extractAsset("reboot", localReboot, context);
				NormalInvoker normalInvoker = new NormalInvoker(new String[]{ "chmod", "755", localReboot.getAbsolutePath() });
				normalInvoker.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// sync runs first, as root, so buffered writes reach storage before the reboot helper
			// runs, with "recovery" appended when requested.
			final RootInvoker syncInvoker = new RootInvoker("sync");
			syncInvoker.waitFor();
			
			String cmd = localReboot.getAbsolutePath();
			if (toRecovery)
				cmd += " recovery";
			RootInvoker rootInvoker = new RootInvoker(cmd);
			rootInvoker.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passing null removes the key, and getLongExtra returns null for a missing key, so null
	 * round-trips: put(null) then get gives null, while put(5L) then get gives 5.
	 */
	public static void putLongExtra(Intent intent, String key, Long value) {
		if (value != null)
			intent.putExtra(key, value);
		else
			intent.removeExtra(key);
	}
	public static Long getLongExtra(Intent intent, String key) {
		Long result;
		if (intent.hasExtra(key))
			result = Long.valueOf( intent.getLongExtra(key, 0L) );
		else
			result = null;
		return result;
	}
	
	/**
	 * Blocks until the runnable posted to the handler has run. The lock is held while posting and
	 * is released only inside wait(), so the runnable, which needs the same lock, cannot notify
	 * before the wait starts. Calling this on the handler's own thread blocks forever, because the
	 * runnable could only run after this method returns.
	 */
	public static void waitForGUIThread(Handler mHandler) {
		final Integer lock = new Integer(0);
		synchronized (lock) {
			mHandler.post(new Runnable() {
				public void run() {
					synchronized (lock) {
						lock.notify();
					}
				}
			});
			
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * A mutable boolean box whose value can be changed through a final reference.
	 */
	public static final class BooleanContainer {
		public boolean value;
		
		public BooleanContainer(boolean value) {
			this.value = value;
		}
	}
}
