/*
 * Finds Dalvik cache entries whose source path no longer exists, or that belong to updated system
 * apps, and offers to delete them. cleanupDalvikCache shows a progress dialog and lists the cache
 * directory as root on a worker thread, totalling sizes. It then posts back through a Handler, and
 * showChoiceForUser asks for confirmation; reportFailure posts errors the same way.
 * apkPath_to_dalvikPath performs the reverse of the name mapping used while scanning.
 */
package com.pridatia.TitaniumBackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.Numbers;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.Vibrate;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public final class DalvikCache {
	/**
	 * Cache file names encode the source path with each '/' replaced by '@'.
	 */
	private static final char DALVIK_SLASH_CHAR = '@';
	private static final String DALVIK_FILE_SUFFIX = "/classes.dex";
	private static final String DALVIK_CACHE_DIR = "/data/dalvik-cache/";
	
	public static void cleanupDalvikCache(final Context theContext) {
		
		// Bound to the calling thread, so results posted from the worker run there; the caller
		// needs a Looper, normally the UI thread.
		Handler mHandler = new Handler();
		final ProgressDialog myProgressDialog = new MyProgressDialog(theContext);
		myProgressDialog.setMessage(theContext.getString(R.string.please_wait));
		myProgressDialog.show();
		
		Thread thread = new Thread() {
			@Override public void run() {
				try {
					final ArrayList<String> filesToDelete = new ArrayList<String>();
					long totalSize_kB = 0;
					Set<String> updatedSystemApps = PackageTools.getListOfUpdatedSystemApps();
					Log.i(DalvikCache.class.getName(), "System apps that are overridden by a user app:");
					for (String apkPath : updatedSystemApps) {
						Log.i(DalvikCache.class.getName(), "- \"" + apkPath + "\"");
					}
					RootInvoker rootInvoker = new RootInvoker(
							MainActivity.BUSYBOX_EXECUTABLE+" ls --color=never \"" + DALVIK_CACHE_DIR + "\"");
					BufferedReader br = rootInvoker.getStdout();
					while (true) {
						final String theLine = br.readLine();
						if (theLine==null)
							break;
						
						final String fullCacheElementPath = DALVIK_CACHE_DIR + theLine;
						final String thePath = "/" + theLine.replace(DALVIK_SLASH_CHAR, '/');
						final String thePath_noDalvikSuffix;
						if (thePath.endsWith(DALVIK_FILE_SUFFIX)) {
							thePath_noDalvikSuffix = thePath.substring(0, thePath.length()-DALVIK_FILE_SUFFIX.length());
						} else {
							thePath_noDalvikSuffix = null;
						}
						// Entries without the suffix get a null path and so are always treated as
						// unneeded.
						final boolean pathStillExists = (thePath_noDalvikSuffix!=null && Misc.existsForRoot(thePath_noDalvikSuffix));
						// Kept only if the source still exists and is not a system APK overridden
						// by an update; every other entry is marked for deletion.
						if (pathStillExists && !updatedSystemApps.contains(thePath_noDalvikSuffix))
							continue;
						
						// An unknown (null) size is left out of the total, but the file is still
						// listed.
						final Long theSize_kB = Misc.getSizeForRoot_kB(fullCacheElementPath);
						if (theSize_kB!=null) {
							totalSize_kB += theSize_kB;
						}
						filesToDelete.add(fullCacheElementPath);
						
						// When the entry is a symlink, its target is deleted as well.
						final String symlinkTarget = Misc.getSymlinkTargetForRoot(fullCacheElementPath);
						if (symlinkTarget!=null) {
							filesToDelete.add(symlinkTarget);
						}
					}
					// Waits for the ls process only after its output has been fully read.
					rootInvoker.waitFor();
					
					// Copied into a final local so the anonymous runnable can capture it.
					final long finalTotalSize_kB = totalSize_kB;
					mHandler.post(new SafeRunnable() {
						@Override public void safeRun() {
							myProgressDialog.dismiss();
							showChoiceForUser(filesToDelete, finalTotalSize_kB, theContext);
						}
					});
					
				} catch (IOException e) {
					e.printStackTrace();
					// IO and interruption failures both dismiss the dialog and show the exception
					// text in a toast.
					reportFailure(mHandler, myProgressDialog, theContext, e);
				} catch (InterruptedException e) {
					e.printStackTrace();
					reportFailure(mHandler, myProgressDialog, theContext, e);
				}
			}
		};
		thread.start();
	}
	
	private static void reportFailure(Handler handler, final ProgressDialog dialog, final Context ctx, final Exception e) {
		handler.post(new SafeRunnable() {
			@Override public void safeRun() {
				dialog.dismiss();
				Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private static void showChoiceForUser(
			final ArrayList<String> filesToDelete,
			long totalSize_kB,
			final Context theContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
		
		// An empty list shows only an informational message with an OK button.
		if (!filesToDelete.isEmpty()) {
			Log.i(DalvikCache.class.getName(), "Found " + filesToDelete.size() + " unneeded file(s) in Dalvik cache, total size is " + totalSize_kB + " kB.");
			for (String fileName : filesToDelete) {
				Log.i(DalvikCache.class.getName(), " - " + fileName);
			}
			
			// The size is passed in bytes, hence the multiplication of kB by 1024.
			builder.setMessage(theContext.getString(R.string.found_X_unneeded_files_in_dalvik_cache_total_size_X_delete_yes_no,
					Integer.toString(filesToDelete.size()),
					Numbers.getUserFriendlySize(totalSize_kB * 1024, false)
					));
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialogInterface, int which) {
					// Deletion runs only when IS_PRO_VERSION is set; otherwise the device vibrates
					// and a short toast (duration 0, i.e. LENGTH_SHORT) appears.
					if (!MainActivity.IS_PRO_VERSION) {
						Vibrate.vibrateShort(theContext);
						Toast.makeText(theContext, R.string.feature_only_in_donate_version, 0).show();
					} else {
						// The root removal runs here on the UI thread, inside the click handler.
						Misc.removeFilesForRoot(filesToDelete);
						Toast.makeText(theContext, R.string.operation_finished, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialogInterface, int which) {
					Toast.makeText(theContext, R.string.operation_cancelled, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			builder.setMessage(R.string.found_no_unneeded_files_in_dalvik_cache);
			builder.setPositiveButton(R.string.ok, null);
		}
		builder.show();
	}
	
	public static String apkPath_to_dalvikPath(String apkPath) {
		return DALVIK_CACHE_DIR + (apkPath.substring(1) + DALVIK_FILE_SUFFIX).replace('/', DALVIK_SLASH_CHAR);
	}
}
