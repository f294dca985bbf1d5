/*
 * Restores app data from archives staged in a fixed restore directory, and helps build flashable
 * zips. restoreDataFiles goes through the archives, restores each one it can parse with BackupOps,
 * deletes its files, removes the directory and, when needed, shows a finishing notification.
 * copyFileToZip decompresses a stored file into a zip entry through a fifo that ShellCopyThread
 * fills. The append methods write updater-script commands into a StringBuilder.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class RestoreUtils {
    private static final String TAG = RestoreUtils.class.getName();

    public static int restoreDataFiles(ProgressDisplay progressDisplay, Context context) {
        File dataRestoreDir = RestoreUtils.dataRestoreDir();
        String[] dataArchives = dataRestoreDir.list();
        int failures = 0;
        boolean hasHiddenPackages = false;
        for (String archiveName : dataArchives) {
            // Only names that ArchiveEntry.parseName accepts are restored; any other name stays
            // until the whole directory is deleted below.
            ArchiveCache.ArchiveEntry archiveEntry = ArchiveCache.ArchiveEntry.parseName(archiveName);
            if (archiveEntry != null) {
                Log.i(TAG, "Restoring data file: \"" + archiveName + "\"");
                String pkg = archiveEntry.baseName;
                progressDisplay.updateProgress(context.getString(R.string.working_restoring), pkg, 0);
                AppEntry appEntry = AppEntry.fromPackage(pkg, context);
                // A package counts when it is not frozen and is installed, or has package info and
                // is restorable. One such package is enough to show the finishing notification.
                hasHiddenPackages |= (appEntry.installed || (appEntry.packageInfo != null && appEntry.isRestorable())) && !appEntry.frozen;
                // The app is stopped before its data is restored.
                ProcessManager.killApp(appEntry);
                // Each failed restore adds one to the count and the loop moves on to the next
                // archive; the total is returned.
                if (!BackupOps.restoreAppData(appEntry, BackupOps.RestoreMode.FROM_PREVIOUS, archiveEntry, context)) {
                    failures++;
                }
                // The files that belong to this archive are deleted right after the restore
                // attempt, whether it succeeded or not.
                for (StorageFile toCleanUp : BackupActionDialog.collectEntries(appEntry, archiveEntry, true)) {
                    File cleanedUp = new File(dataRestoreDir, toCleanUp.getFileName());
                    ShellUtils.deleteTree(cleanedUp.getAbsolutePath());
                }
            }
        }
        // The staging directory is then removed as a whole, including any names that did not
        // parse.
        ShellUtils.deleteTree(dataRestoreDir.getAbsolutePath());
        if (hasHiddenPackages) {
            NotificationHelper.showNotification(context, FinishingActivity.class,
                    context.getString(R.string.action_finish_short),
                    context.getString(R.string.action_finish_short),
                    context.getString(R.string.action_finish_long),
                    NotificationHelper.Priority.PRIORITY_DEFAULT, false, BackgroundTaskService.ServiceMode.MODE_IDLE,
                    NotificationHelper.NotificationStyle.STYLE_CUSTOM);
        }
        return failures;
    }

    public static File dataRestoreDir() {
        // Built by string concatenation, so StoragePaths.dataPath must end with a separator for
        // this to be a child directory.
        return new File(StoragePaths.dataPath + ".titanium_backup_data_restore");
    }

    public static String copyFileToZip(ZipOutputStream outputStream, StorageFile file, ArchiveCache.Codec compressionCodec, String newExtension, String currentExtension) throws IOException {
        String filename = file.getFileName();
        if (!filename.endsWith(currentExtension)) throw new RuntimeException();
        // Swaps the extension: "x.tar.gz" with current ".tar.gz" and new ".tar" becomes "x.tar". A
        // name without currentExtension throws before any entry is added.
        filename = filename.substring(0, filename.length() - currentExtension.length()) + newExtension;
        outputStream.putNextEntry(new ZipEntry(filename));
        // A shell pipeline decompresses the file into the pipe while it is copied into the zip.
        String command = compressionCodec.getDecompressCommand();
        FifoPipe pipe = new FifoPipe(AppContext.appContext);
        // The shell writer starts on its own thread first, because this thread then blocks reading
        // the pipe until the writer is done.
        new ShellCopyThread(file, command, pipe).start();
        InputStream pipeInput = pipe.openInputStream();
        try {
            ShellUtils.copyStream(pipeInput, outputStream);
        } finally {
            pipeInput.close();
            // The fifo is removed once the reader is done, whether or not the copy succeeded.
            pipe.file.delete();
            pipe.file = null;
        }
        outputStream.closeEntry();
        // Returns the entry name exactly as it was written into the zip.
        return filename;
    }

    public static void appendReadOnlyFile(StringBuilder stringBuilder, String origin, String destination) {
        stringBuilder.append("package_extract_file(\"").append(origin).append("\", \"").append(destination).append("\");\n");
        // Extracted files become root-owned and read-only, with mode 0444.
        stringBuilder.append("set_perm(0, 0, 0444, \"").append(destination).append("\");\n");
    }

    public static void appendAppInstall(StringBuilder stringBuilder, String where, String packageName, String apkFilename, boolean showUnerlinedName) {
        // A non-null apkFilename marks a system install into /system/app under that name; null
        // means a user install named package + "-1.apk" under the app root.
        boolean system = apkFilename != null;
        String fullApkFilename = (!system ? StoragePaths.appRoot + packageName + "-1.apk" : "/system/app/" + apkFilename);
        if (showUnerlinedName) {
            stringBuilder.append("ui_print(\"Installing app: ").append(packageName).append("\");\n");
        }
        if (!system) {
            // Before a user install, package.apk and package-2.apk are deleted, so for "com.x"
            // both com.x.apk and com.x-2.apk go and only com.x-1.apk is left after extraction.
            for (String prefix : new String[]{ "", "-2" }) {
                String fullDeletedApk = StoragePaths.appRoot + packageName + prefix + ".apk";
                stringBuilder.append("delete(\"").append(fullDeletedApk).append("\");\n");
            }
        }
        stringBuilder.append("package_extract_file(\"").append(where).append("\", \"").append(fullApkFilename).append("\");\n");
        // In both cases the APK ends up root-owned with mode 0644.
        stringBuilder.append("set_perm(0, 0, 0644, \"").append(fullApkFilename).append("\");\n");
    }
}
