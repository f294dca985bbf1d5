/*
 * Builds a recovery update zip on external storage that installs this app's own apk into either
 * the system or the data app area. make checks that storage is mounted, then gives the work to a
 * TestService task. The task finds the installed apk with a root "pm path" call, copies it into
 * the zip and adds an update-script entry of copy_dir and progress commands. Progress and the
 * result go through an in-app notification channel, and onFinished is posted to the Handler
 * created on the calling thread.
 */
package com.pridatia.TitaniumBackup.tools;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateZipMaker {
	private static final String ENCODING = "UTF-8";
	
	public static void make(final String outputFileName, final boolean asSystemApp, final Context context, final Runnable onFinished) {
		final File extStorageDir = SystemInfo.getExtStorageDir();
		// Without mounted storage, onFinished still runs, so the caller is not left waiting.
		if (extStorageDir == null) {
			Toast.makeText(context, R.string.sorry_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
			onFinished.run();
			return;
		}
		
		final NotifChannel notifChannel = new NotifChannel_inApp(context);
		final Handler mHandler = new Handler();
		final TestService service = new TestService(mHandler);
		final boolean started = service.runTask(new TaskRunnable() {
			@Override
			public void run() {
				notifChannel.notify_startProgress(context.getString(R.string.please_wait), -1, null, context);
				boolean success = false;
				File outFile = null;
				FileOutputStream fos = null;
				ZipOutputStream zos = null;
				try {
					outFile = new File(extStorageDir, outputFileName);
					
					String myPkgName = context.getPackageName();
					
					RootInvoker pathInvoker = new RootInvoker("sh /system/bin/pm path " + myPkgName);
					
					// "pm path" prints "package:<apk path>"
					String myApkPath = pathInvoker.getStdout().readLine();
					// For "package:/data/app/x.apk", ':' sits at index 7, so substring(8) gives
					// "/data/app/x.apk".
					myApkPath = myApkPath.substring(myApkPath.indexOf(':') + 1);
					Log.i(UpdateZipMaker.class.getSimpleName(), "Location of my apk: " + myApkPath);
					
					pathInvoker.waitFor();
					
					// The zip folder and the copy_dir source must name the same tree, system or
					// data, or the script would copy a directory that lacks the apk.
					String myApkPathInZip = asSystemApp ? "system/app/" : "data/app/";
					String fromPartition = asSystemApp ? "PACKAGE:system"  : "PACKAGE:data" ;
					String toPartition   = asSystemApp ? "SYSTEM:" : "DATA:";
					
					fos = new FileOutputStream(outFile);
					zos = new ZipOutputStream(fos);
					zos.putNextEntry(new ZipEntry(myApkPathInZip + myPkgName + ".apk"));
					{
						BufferedInputStream is = new BufferedInputStream(new FileInputStream(myApkPath));
						try {
							int data;
							// The copy moves one byte per call; the buffered stream keeps reads
							// from hitting the file one byte at a time.
							while ((data = is.read()) != -1) {
								zos.write(data);
							}
						} finally {
							is.close();
						}
					}
					zos.closeEntry();
					zos.putNextEntry(new ZipEntry("META-INF/com/google/android/update-script"));
						zos.write("show_progress 0.0 0\n"                .getBytes(ENCODING));
						zos.write(("copy_dir " + fromPartition + " " + toPartition + "\n").getBytes(ENCODING));
						zos.write("show_progress 0.5 0\n"                                 .getBytes(ENCODING));
						zos.write("show_progress 0.5 0\n"                                 .getBytes(ENCODING));
						if (asSystemApp) {
							// Only a system install sets owner 0, group 0 and mode 0644 on the
							// copied apk.
							zos.write(("set_perm 0 0 0644 SYSTEM:app/" + myPkgName + ".apk\n").getBytes(ENCODING));
						}
						zos.write("show_progress 0.5 0\n"                                 .getBytes(ENCODING));
						zos.write("show_progress 0.5 0\n"                                 .getBytes(ENCODING));
					zos.closeEntry();
					zos.close();
					
					success = true;
				}
				catch (Throwable t) {
					t.printStackTrace();
					
					if (zos != null) {
						try { zos.close(); } catch (Throwable ignored) {}
					}
					if (fos != null) {
						try { fos.close(); } catch (Throwable ignored) {}
					}
					if (outFile != null) {
						outFile.delete();
					}
				}
				finally {
					notifChannel.notify_closeProgress();
					// success picks the message, and the path comes from outFile, which is set as
					// the try block's first step.
					notifChannel.notify_finish(
						context.getString(
							success ? R.string.update_zip_X_creation_ok : R.string.update_zip_X_creation_failed
							,outFile.getAbsolutePath()
						),
						null	
					);
					mHandler.post(onFinished);
				}
			}
		});
		
		// When runTask returns false, this code only shows a message and does not post onFinished.
		if (!started) {
			notifChannel.notify_message(context.getString(R.string.an_operation_is_already_in_progress));
		}
	}
}
