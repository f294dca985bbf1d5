/*
 * Builds a flashable update zip that reinstalls this app's own APK, either into /system together
 * with its native library or into the user app directory, and writes it to outputFile. The archive
 * is assembled in memory, optionally patched by ZipFixer, then written to disk in one step. The
 * install script is either an updater-script preceded by the update-binary from
 * UpdateBinaryWriter, or an update-script. When the task finishes, its notification owner is
 * handed to the parent writer, and onSuccess or onFailure is posted to the handler.
 */
package app.backup;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackupZipTask extends DeferredTask {

    private Context context;
    private UpdateBinaryWriter parent;
    private Runnable onSuccess;
    private Runnable onFailure;
    private File outputFile;
    private boolean includeSystem;
    private boolean useUpdaterScript;

    public BackupZipTask(UpdateBinaryWriter parent, Context context, boolean includeSystem, boolean useUpdaterScript, File outputFile, Runnable onSuccess, Runnable onFailure) {
        this.parent = parent;
        this.context = context;
        this.includeSystem = includeSystem;
        this.useUpdaterScript = useUpdaterScript;
        this.outputFile = outputFile;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        // The notification is shown before any work starts; the finally block later gives this
        // same owner to the parent.
        owner.show(context.getString(R.string.zip_making_notification_title),
                context.getString(R.string.zip_making_notification_text1),
                -1, null, context);
        // ok becomes true only after the file is completely written; any Throwable before that
        // point takes the failure path.
        boolean ok = false;
        try {
            String myPackageName = context.getPackageName();
            String myApk = AppEntry.getApkPath(myPackageName, context);
            // Without an APK path there is nothing to package, so this jumps straight to the catch
            // block, which deletes the output file.
            if (myApk == null) throw new RuntimeException();
            Log.i(UpdateBinaryWriter.class.getSimpleName(), "Location of my apk: " + myApk);
            // Every target path and script token is chosen once from includeSystem. System
            // installs use /system/app and /system/lib; data installs use the app root and leave
            // the library values null, which are read only when includeSystem is set.
            final String APK_RELATIVE = (includeSystem) ? StoragePaths.systemAppRelative : StoragePaths.appRootRelative;
            final String NATIVE_LIB_RELATIVE = includeSystem ? StoragePaths.systemLibRelative : null;
            final String APK_INSTALL = (includeSystem) ? "/system/app/" : StoragePaths.appRoot;
            final String NATIVE_LIB_INSTALL = includeSystem ? "/system/lib/" : null;
            final String PACKAGE_SOURCE = (includeSystem) ? "PACKAGE:system" : "PACKAGE:data";
            final String DATA_SOURCE = (includeSystem) ? "SYSTEM:" : "DATA:";

            final String LIBNAME = NativeLibLoader.libraryFileName("titanium");

            // The whole archive is kept in memory so that ZipFixer can patch the complete byte
            // array before anything reaches disk.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(outputStream);
            // This entry name must match the source path the install scripts extract or copy from,
            // APK_RELATIVE + package + ".apk".
            out.putNextEntry(new ZipEntry(APK_RELATIVE + myPackageName + ".apk"));
            InputStream in = new FileInputStream(myApk);
            try {
                ShellUtils.copyStream(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
            // Only system installs carry the native library, because only the system script places
            // it under /system/lib.
            if (includeSystem) {
                File realNativeLib = NativeLibLoader.findLibrary(LIBNAME, context);
                Log.d(UpdateBinaryWriter.tag, "Copying native library from \"" + realNativeLib.getAbsolutePath() + "\" to the update.zip file.");
                out.putNextEntry(new ZipEntry(NATIVE_LIB_RELATIVE + LIBNAME));
                in = new FileInputStream(realNativeLib);
                try {
                    ShellUtils.copyStream(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
            if (useUpdaterScript) {
                // writeUpdateBinary adds its own entries to the same zip stream before the script
                // entry is opened.
                UpdateBinaryWriter.writeUpdateBinary(out, context);
                out.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
                out.write("ui_print(\"\");\n".getBytes("UTF-8"));
                out.write(("ui_print(\"Installing " + context.getString(R.string.app_name) + " " + MainActivity.getVersionName(context) + " ...\");\n").getBytes("UTF-8"));
                out.write("show_progress(1.0,0);\n".getBytes("UTF-8"));
                // The target partition is mounted through /sbin/busybox before extraction and
                // unmounted at the end; progress is reported at thirds.
                out.write(("run_program(\"/sbin/busybox\", \"mount\", \"" + (includeSystem ? StoragePaths.systemPath : StoragePaths.dataDirectoryPath) + "\");\n").getBytes("UTF-8"));
                out.write("set_progress(0.33);\n".getBytes("UTF-8"));
                out.write(("package_extract_file(\""+ APK_RELATIVE + myPackageName + ".apk\", \"" + APK_INSTALL + myPackageName + ".apk\");\n").getBytes("UTF-8"));
                if (includeSystem) {
                    out.write(("package_extract_file(\""+ NATIVE_LIB_RELATIVE + LIBNAME + "\", \"" + NATIVE_LIB_INSTALL + LIBNAME + "\");\n").getBytes("UTF-8"));
                }
                out.write("set_progress(0.66);\n".getBytes("UTF-8"));
                // Only the system files are given root ownership and mode 0644; the data install
                // sets no permissions here.
                if (includeSystem) {
                    out.write(("set_perm(0, 0, 0644, \"" + APK_INSTALL + myPackageName + ".apk\");\n").getBytes("UTF-8"));
                    out.write(("set_perm(0, 0, 0644, \"" + NATIVE_LIB_INSTALL + LIBNAME + "\");\n").getBytes("UTF-8"));
                }
                if (includeSystem) {
                    out.write(("unmount(\"" + StoragePaths.systemPath + "\");\n").getBytes("UTF-8"));
                } else {
                    out.write(("unmount(\"" + StoragePaths.dataDirectoryPath + "\");\n").getBytes("UTF-8"));
                }
                out.write("set_progress(1.00);\n".getBytes("UTF-8"));
                out.write("ui_print(\"Done !\");\n".getBytes("UTF-8"));
                out.closeEntry();
            } else {
                // In the update-script branch, copy_dir copies the archive's system or data tree
                // onto the SYSTEM: or DATA: root in one step instead of extracting files one by
                // one.
                out.putNextEntry(new ZipEntry("META-INF/com/google/android/update-script"));
                out.write("show_progress 0.0 0\n".getBytes("UTF-8"));
                out.write(("copy_dir "+ PACKAGE_SOURCE + " " + DATA_SOURCE +"\n").getBytes("UTF-8"));
                out.write("show_progress 0.5 0\n".getBytes("UTF-8"));
                out.write("show_progress 0.5 0\n".getBytes("UTF-8"));
                if (includeSystem) {
                    out.write(("set_perm 0 0 0644 SYSTEM:app/"+ myPackageName + ".apk\n").getBytes("UTF-8"));
                    out.write(("set_perm 0 0 0644 SYSTEM:lib/"+ LIBNAME + "\n").getBytes("UTF-8"));
                }
                out.write("show_progress 0.5 0\n".getBytes("UTF-8"));
                out.write("show_progress 0.5 0\n".getBytes("UTF-8"));
                out.closeEntry();
            }
            // Closing the zip stream writes the central directory, so toByteArray is read only
            // after this point, when the bytes are complete.
            out.close();
            FileOutputStream outFile = new FileOutputStream(outputFile);
            try {
                byte[] zipBytes = outputStream.toByteArray();
                // ZipFixer patches zipBytes in place when the Gingerbread zip workaround
                // preference is on; its return value is not used.
                if (PrefUtils.getEnableGingerbreadZipBugFix(PreferenceManager.getDefaultSharedPreferences(context))) {
                    ZipFixer.fixZip(zipBytes);
                }
                outFile.write(zipBytes);
            } finally {
                outFile.close();
            }
            ok = true;
        } catch (Throwable e) {
            e.printStackTrace();
            outputFile.delete();
        } finally {
            // The parent gets this task's notification in both outcomes; on failure, notifyResult
            // runs before onFailure is posted to the handler.
            parent.notification = this.owner;
            if (ok) {
                handler.post(onSuccess);
            } else {
                parent.notifyResult(false, outputFile, context);
                handler.post(onFailure);
            }
        }
    }

}
