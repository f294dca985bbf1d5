/*
 * Finds, sizes and acts on Dalvik cache entries through root shell commands. The start methods
 * show a progress dialog and launch a scan thread, which calls scanDalvikCache to hand every
 * listed entry, with its source path decoded from the name, to an OdexCallback. Results return as
 * dialogs whose confirm buttons delete or integrate entries. integrateOdex runs a dexopt binary to
 * write an .odex beside an APK on a remounted partition. The cache layout is detected once and
 * kept in a static field.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class PathUtils {

	static final String LOG_TAG = PathUtils.class.getName();

	/**
	 * SYSTEM_AND_DATA means system apps are cached under /cache/dalvik-cache/ as well as under the
	 * data cache root.
	 */
	static final class CacheLocation {
		public static final int SYSTEM_ONLY = 1,
								SYSTEM_AND_DATA = 2;

		private static final int[] ALL = {SYSTEM_ONLY, SYSTEM_AND_DATA};

		public static int[] values() {
			return ALL.clone();
		}
	}

	/**
	 * E.g. /system/app/Foo.apk gives /system/app/Foo.odex; any other suffix throws.
	 */
	public static final String toOdexPath(String path) {
		if (!path.endsWith(".apk"))
			throw new RuntimeException();
		return path.substring(0, path.length() - 4) + ".odex";
	}

	private static char SEPARATOR = '/',
						DEX_SEPARATOR = '@';

	private static final String buildDexPath(String path, String dalvikCacheRoot) {
		return dalvikCacheRoot +
			(path.substring(1) + "/classes.dex").replace(SEPARATOR, DEX_SEPARATOR);
	}

	public static void startUnneededScan(final Context context) {
		// Results post back to this thread's looper, so call this from a thread that has one, such
		// as the UI thread.
		final Handler handler = new Handler();
		ProgressDialog dialog = new NonCancelableProgressDialog(context);
		dialog.setMessage(context.getString(2131165265));
		dialog.show();
		new UnneededScanThread(handler, dialog, context).start();
	}

	/** Same as startUnneededScan, for the cache files that can be integrated into the ROM. */
	public static void startIntegrableScan(final Context context) {
		final ProgressDialog dialog = new NonCancelableProgressDialog(context);
		dialog.setMessage(context.getString(2131165265));
		dialog.show();
		new IntegrableScanThread(new Handler(), dialog, context).start();
	}

	/**
	 * totalSize is in kB and is shifted left by 10 for formatting, e.g. 3 kB becomes 3072 bytes.
	 * With no results, only a neutral button that closes the dialog is shown.
	 */
	static void showUnneededResults(final ArrayList results, final long totalSize, final Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		if (!results.isEmpty()) {
			Log.i(LOG_TAG, "Found " + results.size() + " unneeded file(s) in Dalvik cache, total size is " + totalSize + " kB.");
			for (final String r: (ArrayList<String>)results)
				Log.i(LOG_TAG, " - " + r);
			adb.setTitle(2131165597);
			adb.setMessage(context.getString(2131165598, Integer.toString(results.size()),
				FileSizeFormatter.formatSize(totalSize << 10, false)));
			adb.setPositiveButton(2131165228, new DeleteUnneededClickListener(results, context));
			adb.setNegativeButton(2131165229, new CancelClickListener());
		}
		else {
			adb.setTitle(2131165597);
			adb.setMessage(2131165599);
			adb.setNeutralButton(2131165228, null);
		}
		adb.show();
	}

	/**
	 * Same flow as showUnneededResults, but confirming hands the cache-to-source map to
	 * IntegrateClickListener.
	 */
	static void showIntegrableResults(final Map results, final long totalSize, final Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		if (!results.isEmpty()) {
			Log.i(LOG_TAG, "Found " + results.size() + " integrable file(s) in Dalvik cache, total size is " + totalSize + " kB.");
			for (final String r: (Set<String>)results.keySet())
				Log.i(LOG_TAG, " - " + r);
			adb.setTitle(2131166095);
			adb.setMessage(context.getString(2131166097, Integer.toString(results.size()),
				FileSizeFormatter.formatSize(totalSize << 10, false)));
			adb.setPositiveButton(2131165228, new IntegrateClickListener(context, results));
			adb.setNegativeButton(2131165229, new CancelClickListener());
		}
		else {
			adb.setTitle(2131166095);
			adb.setMessage(2131166096);
			adb.setNeutralButton(2131165228, null);
		}
		adb.show();
	}

	// Lists every Dalvik cache directory as root and reports each entry with the source path it belongs to
	static void scanDalvikCache(final OdexCallback oc) throws IOException, InterruptedException {
		for (final String dir: getCacheDirs()) {
			// ls prints bare names, so the directory, which ends with '/', is prefixed to each;
			// --color=never keeps escape codes out of them.
			final ShellCommand ls = new ShellCommand(MainActivity.suBinary + " ls --color=never \"" + dir + "\"");
			final BufferedReader result = ls.delegate.getReader();
			String line;
			while ((line = result.readLine()) != null) {
				final String fullPath = dir + line;
				oc.onFileFound(fullPath, findDexInCache(fullPath));
			}
			ls.delegate.waitFor();
		}
	}

	/**
	 * A targetApk outside the ROM partitions throws before any remount; otherwise its partition is
	 * writable only around dexopt.
	 */
	public static final boolean integrateOdex(String sourceApk, String targetApk, Context context) {

		String odexPath = getCachePathFor(targetApk);

		File oatDir = MainActivity.getDexoptDir(context);
		String p = BackupOps.getPartitionRoot(targetApk);
		if (p == null)
			throw new RuntimeException("The APK path is supposed to be in ROM.");
		{
			BackupOps.remountReadWrite(p);
		}
		boolean dexOk = PathUtils.runDexopt(sourceApk, targetApk, odexPath, oatDir);
		{
			BackupOps.remountReadOnly(p);
		}

		return dexOk;
	}

	/**
	 * Exit code 0 counts as success: the new .odex is made 644 and the cache entry odexPath is
	 * removed. On a nonzero exit, IOException or InterruptedException, the new .odex path is
	 * removed instead and false is returned.
	 */
	public static final boolean runDexopt(String srcInPath, String apkPath, String odexPath, File dexoptBin) {

		String newOdexPath = toOdexPath(apkPath);

		ShellCommand mCmd;
		int e;

		boolean b = false;
		try {
			mCmd = new ShellCommand(dexoptBin.getAbsolutePath()+" \""+srcInPath+"\" \""+newOdexPath+"\"");
			e = mCmd.delegate.waitFor();
			b = (e == 0);
			if (b)
				ChmodHelper.chmod("644", newOdexPath);
		}
		catch(IOException e1) {
			e1.printStackTrace();
		}
		catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		if (b) {
			Log.e(LOG_TAG, "Processing: " + apkPath + " => SUCCESS (=> deleting Dalvik cache element)");
			ShellUtils.removePaths(Arrays.asList(new String[]{odexPath}));
		}
		else {
			Log.e(LOG_TAG, "Processing: " + apkPath + " => FAILED (=> deleting target ODEX)");
			ShellUtils.removePaths(Arrays.asList(new String[]{newOdexPath}));
		}

		return b;
	}

	/**
	 * 0 means not yet detected; the first detectCacheLocation call stores the result for later
	 * calls.
	 */
	private static int cacheLocation = 0;

	private static final int detectCacheLocation() {
		if (cacheLocation == 0) {
			final String fw = "/system/framework/framework.jar";
			// If framework.jar has a cache file under /cache/dalvik-cache/, system apps are taken
			// to be cached there.
			String dexPath = buildDexPath(fw, "/cache/dalvik-cache/");
			cacheLocation = (new File(dexPath).exists() ? CacheLocation.SYSTEM_AND_DATA : CacheLocation.SYSTEM_ONLY);
		}

		return cacheLocation;
	}

	public static final String getCachePathFor(String apkPath) {
		return buildDexPath(apkPath, (BackupOps.isSystemAppPath(apkPath) && detectCacheLocation() == CacheLocation.SYSTEM_AND_DATA ?
			"/cache/dalvik-cache/" : appendArchSuffix(StoragePaths.dalvikCacheRoot)));
	}

	/**
	 * Offers to delete system .odex files whose matching .apk still has classes.dex; confirming
	 * removes them and reboots.
	 */
	public static void showRemoveOverriddenDialog(final Context context) {

		final ArrayList<String> files = new ArrayList<String>();
		ShellUtils.listEntries(files, StoragePaths.systemAppPath, false);

		final ArrayList<String> files2 = new ArrayList<String>();
		for (final String s: files) {
			if (s.endsWith(".odex")) {
				final String p = "/system/app/" + s;
				final String apkPath = p.substring(0, p.length() - 5) + ".apk";
				final Boolean b = BackupOps.hasClassesDex(apkPath);
				// A null answer is treated like false, so that .odex is kept.
				if (b != null && b.booleanValue())
					files2.add(p);
			}
		}

		if (files2.isEmpty()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle(2131166100);
			adb.setMessage(2131166102);
			adb.setNeutralButton(2131165228, null);
			adb.show();
		}
		else {
			long dirSize = 0L;
			for (String s: files2)
				dirSize += ShellUtils.getFileSize(s);
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle(2131166100);
			adb.setMessage(context.getString(2131166101,
				FileSizeFormatter.formatSize(dirSize, false)) + "\n\n" +
				context.getString(2131166103));
			adb.setPositiveButton(2131165277, new DeleteUnneededClickListener(files2, context));
			adb.setNegativeButton(2131165231, null);
			adb.show();
		}
	}

	interface OdexCallback {
		void onFileFound(String cachePath, String dexInPath);
	}

	private static String findDexInCache(final String fullCachePath) {
		final String probeLocs[] = getCacheDirs();
		Integer olen = null;
		for (final String prob: probeLocs)
			if (fullCachePath.startsWith(prob)) {
				olen = prob.length();
				break;
			}

		if (olen == null)
			return null;
		String dexPath = "/" + fullCachePath.substring(olen.intValue());
		dexPath = dexPath.replace(DEX_SEPARATOR, SEPARATOR);
		return (dexPath.endsWith("/classes.dex") ? dexPath.substring(0, dexPath.length() - 12) : null);
	}

	/**
	 * SYSTEM_AND_DATA lists the data root before /cache/dalvik-cache/; any other value throws.
	 */
	static String[] getCacheDirs() {
		final String SYSTEM_ONLY = "/cache/dalvik-cache/";
		final String probeLocs[];
		switch (detectCacheLocation()) {
			case CacheLocation.SYSTEM_ONLY:
				probeLocs = new String[]{appendArchSuffix(StoragePaths.dalvikCacheRoot)};
				break;
			case CacheLocation.SYSTEM_AND_DATA:
				probeLocs = new String[]{appendArchSuffix(StoragePaths.dalvikCacheRoot), SYSTEM_ONLY};
				break;
			default:
				// Should never happen
				throw new RuntimeException();
		}
		return probeLocs;
	}

	/**
	 * From Lollipop on, an arch directory is appended, e.g. "arm/". ARM64 maps to arm and X86_64
	 * to x86. Any other arch throws. Expects s to end with '/'.
	 */
	private static String appendArchSuffix(String s) {
		String s2 = s;
		if (AppEntry.isLollipopOrLater()) {
			String bitness;
			switch (AppContext.cpuArch) {
				case ARM64:
				case ARM:
					bitness = "arm";
					break;
				case X86_64:
				case X86:
					bitness = "x86";
					break;
				case MIPS:
					bitness = "mips";
					break;
				default:
					// Should never happen
					throw new RuntimeException();
			}
			// A root R/ on ARM64 becomes R/arm/.
			s2 += bitness + "/";
		}
		return s2;
	}
}
