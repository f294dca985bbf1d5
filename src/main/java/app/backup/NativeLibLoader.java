/*
 * Loads a native library by name through System.loadLibrary. If that fails, it copies the matching
 * lib<name>.so entries out of the app's own APK into its files directory and loads that copy by
 * absolute path. findLibrary looks for a library file in the native library directory, then
 * /system/lib, then the files directory.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipFile;

/*
 * Loads native libraries, extracting them from the APK when the system cannot load them.
 */
public final class NativeLibLoader {
    private static final String tag = NativeLibLoader.class.getName();

    /**
     * Maps a library name to its file name, for example "foo" to "libfoo.so".
     */
    public static String libraryFileName(final String libraryName) {
        return "lib" + libraryName + ".so";
    }

    public static void loadLibrary(final String libraryName, final Context context) {
        try {
            System.loadLibrary(libraryName);
        }
        catch (final UnsatisfiedLinkError error) {
            // We were unable to load the library. Try manually extracting it.

            final String libraryFileName = libraryFileName(libraryName);

            try {
                final File libraryFile = new File(context.getFilesDir(), libraryFileName);
                final File apkFile = new File(AppContext.getAppInfo(context).sourceDir);

                if (BackupOps.isSystemAppPath(apkFile.getAbsolutePath())) {
                    Log.e(tag, "ROM BUG: We are installed as a system app, but our native library \"" + libraryFileName + "\" is MISSING from /system/lib/. Please ask the ROM author to include it there!");
                }
                else {
                    Log.e(tag, "OOPS! We were unable to load \"" + libraryFileName + "\" even though we're not a system app. Something is wrong here.");
                }

                Log.i(tag, "Will attempt to extract \"" + libraryFileName + "\" by ourselves...");

                // Only entries ending in "/" plus the file name are copied. Each is written under
                // its last path segment, which equals libraryFileName, so the copy lands at
                // libraryFile and a later matching entry overwrites an earlier one.
                final Set<String> entryNames = ShellUtils.findNativeLibraryEntries(apkFile, false);

                final ZipFile zipFile = new ZipFile(apkFile);

                for (final String entryName : entryNames) {
                    if (!entryName.endsWith("/" + libraryFileName))
                        continue;

                    final File destFile = new File(context.getFilesDir(), entryName.substring(entryName.lastIndexOf('/') + 1));

                    Log.i(tag, "Extracting native library: " + entryName + " => " + destFile);

                    final InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(entryName));

                    ShellUtils.copyStreamAndClose(inputStream, new FileOutputStream(destFile));
                }

                zipFile.close();

                // If no entry matched and no earlier copy exists, this throws
                // UnsatisfiedLinkError, which is not caught here. IOExceptions from reading the
                // APK are rethrown wrapped in RuntimeException.
                System.load(libraryFile.getAbsolutePath());
            }
            catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * libraryName is used as the file name as given, without the lib prefix and .so suffix that
     * libraryFileName adds. Throws RuntimeException when none of the three places has the file.
     */
    public static File findLibrary(final String libraryName, final Context context) {
        final String nativeLibraryPath = AppEntry.isApiAtLeast(9) ? PlatformApi.ApplicationInfo_nativeLibraryDir(AppContext.getAppInfo(context)) : StorageUtils.getAppDataPath(context) + StoragePaths.libDirName;

        final File file1 = new File(nativeLibraryPath, libraryName);
        final File file2 = new File("/system/lib/", libraryName);
        final File file3 = new File(context.getFilesDir(), libraryName);

        if (file1.exists())
            return file1;
        if (file2.exists())
            return file2;
        if (file3.exists())
            return file3;

        throw new RuntimeException();
    }
}
