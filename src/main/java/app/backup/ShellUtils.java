/*
 * Static helpers, most of which build a busybox command line from MainActivity.busyboxPath and
 * double-quoted paths and run it through ShellCommand. They read the output through
 * shell.getReader() and only then wait for the exit status. Most failures are printed and turned
 * into null, false, -1 or a plain return instead of being thrown, so callers must check those
 * values. Pure helpers cover hex, UTF-8, zero padding and string splitting. A class-wide counter
 * mints unique URIs, and extractNativeLibraries pipes apk entries through a FIFO into a root
 * shell.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ShellUtils {
    private static final String logTag = ShellUtils.class.getName();
    /**
     * Incremented under the class lock by nextUniqueUri; because it starts at 0, the first URI
     * ends in /1.
     */
    private static long uriCounter;

    /**
     * Value key over a string array, so argument lists can serve as keys in hash sets and maps.
     * Because equals tests instanceof ArgsKey, keys of different subclasses with the same strings
     * in the same order compare equal.
     */
    public static abstract class ArgsKey {
        public final String[] args;

        public ArgsKey(String[] aArgs) {
            // The array is stored as given, so its contents must not change while the key sits in
            // a hash container.
            this.args = aArgs;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof ArgsKey)) {
                return false;
            }
            ArgsKey other = (ArgsKey) o;
            // The lengths are checked first so the loop can index both arrays. Elements are then
            // compared in order and must be non-null.
            if (other.args.length != this.args.length) {
                return false;
            }
            for (int i = 0; i < this.args.length; i++) {
                if (!other.args[i].equals(this.args[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // A sum of element hashes does not depend on order, which still agrees with equals
            // because equal keys hold equal elements. For example, {"a","b"} and {"b","a"} share a
            // hash but are not equal.
            int hash = 0;
            for (String element : this.args) {
                hash += element.hashCode();
            }
            return hash;
        }
    }

    static {
        uriCounter = 0;
    }

    public static void makeDirectory(String path) {
        // Passes a null mode to makeDirectories, so the directory is created with mode 755.
        makeDirectories(null, new String[]{path});
    }

    /**
     * Parses two hex digits per byte: "0aff" gives {0x0a, (byte)0xff}. The length check rejects
     * odd-length input, whose last digit the integer division would otherwise drop. A non-hex pair
     * makes parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] result = new byte[(hex.length() / 2)];
        if (hex.length() != result.length * 2) {
            throw new RuntimeException();
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return result;
    }

    /**
     * Non-throwing form of listEntriesStrict that returns ls's exit status (0 on success), or -1
     * when the command could not run or was interrupted. Entries read before a failure stay in
     * outEntries.
     */
    public static int listEntries(Collection<String> outEntries, String path, boolean includeHidden) {
        try {
            return listEntriesStrict(outEntries, path, includeHidden);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns null instead of a default when the extra is absent, so a missing value and a stored
     * 0 stay distinct. It pairs with putOptionalLongExtra.
     */
    public static Long readLongExtra(Intent intent, String name) {
        if (intent.hasExtra(name)) {
            return Long.valueOf(intent.getLongExtra(name, 0));
        }
        return null;
    }

    /**
     * Runs find over the roots with -print0, then xargs -0 stat -c %Y, so every file and directory
     * below them prints its modification time in epoch seconds, one per line. The largest value is
     * kept. It returns null for an empty array, when nothing was printed, or on any error,
     * including a non-numeric line.
     */
    public static Long getLatestModificationTime(String[] root) {
        if (root.length == 0) {
            return null;
        }
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(MainActivity.busyboxPath).append(" find");
        for (String e : root) {
            commandBuilder.append(" \"").append(e).append("\"");
        }
        commandBuilder.append(" -print0").append(" | ").append(MainActivity.busyboxPath).append(" xargs -0 ").append(MainActivity.busyboxPath).append(" stat -c %Y");
        try {
            ShellCommand cmd = new ShellCommand(commandBuilder.toString());
            // Long.MIN_VALUE marks that no line has been read yet.
            long latest = Long.MIN_VALUE;
            while (true) {
                String line = cmd.shell.getReader().readLine();
                if (line != null) {
                    latest = Math.max(latest, Long.parseLong(line));
                } else {
                    cmd.shell.waitFor();
                    // stat reports seconds; convert to milliseconds
                    return latest != Long.MIN_VALUE ? Long.valueOf(1000 * latest) : null;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Pads by adding 10^len and dropping the leading 1: zeroPad(7, 3) uses base 1000 and 1007,
     * which gives "007". It requires 0 <= number < 10^len, and the assert checks only the upper
     * bound, and only when assertions are enabled.
     */
    public static String zeroPad(int number, int len) {
        int i;
        int base = 1;
        for (i = 0; i < len; i++) {
            base *= 10;
        }
        assert number < base;
        return Integer.toString(base + number).substring(1);
    }

    /**
     * Hashes the concatenated content of every regular file under the entry's paths by piping find
     * through xargs cat into md5sum. The -prune clauses skip google_analytics.db* files and the
     * cache and app_*cache directories of the data dir. Files are fed in find's traversal order,
     * so the same files met in another order give another digest.
     */
    public static String computeDirectoryMd5(AppEntry entry) {
        String[] root = AppFiles.getPaths(entry);
        if (root.length == 0) {
            // find needs at least one starting path; /dev/null is not a regular file, so -type f
            // lists nothing from it.
            root = new String[]{"/dev/null"};
        }
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(MainActivity.busyboxPath).append(" find");
        for (String path : root) {
            commandBuilder.append(" \"").append(path).append("\"");
        }
        commandBuilder.append(" -name \"google_analytics.db*\" -prune");
        // -path compares whole path strings, so these prune patterns only match paths that find
        // prints with this exact data-dir-plus-"/./" prefix.
        String base = entry.getDataDir() + "/./";
        String[] list = new String[]{"cache", "app_*cache"};
        for (String str : list) {
            commandBuilder.append(" -o -path \"").append(base).append(str).append("\" -prune");
        }
        commandBuilder.append(" -o ").append("-type f");
        commandBuilder.append(" -print0").append(" | ").append(MainActivity.busyboxPath).append(" xargs -0 ").append(MainActivity.busyboxPath).append(" cat | ").append(MainActivity.busyboxPath).append(" md5sum");
        try {
            ShellCommand cmd = new ShellCommand(commandBuilder.toString());
            // Only the first output line is read, because md5sum prints the hex digest first and
            // then the input name.
            String line = cmd.shell.getReader().readLine();
            cmd.shell.waitFor();
            // an MD5 hex digest is 32 characters long
            if (line == null || line.length() < 32) {
                return null;
            }
            return line.substring(0, 32);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Serialises the entry's extra info through its DataHandler into an Md5OutputStream and
     * returns the digest as lowercase hex. It throws RuntimeException when the entry has no extra
     * info, and returns null when writing fails.
     */
    public static String computeXmlChecksum(AppEntry entry, Context contextification) {
        ExtraInfo.DataType type = entry.getExtraInfo();
        if (type != null) {
            try {
                ExtraInfo.DataHandler handler = ExtraInfo.createHandler(type);
                Md5OutputStream md5 = new Md5OutputStream();
                OutputStream baos = new BufferedOutputStream(md5);
                handler.writeTo(baos, new Utils.NoOpListener(), contextification);
                // Closing flushes the BufferedOutputStream's remaining bytes into md5; reading the
                // digest before this would miss the buffered tail.
                baos.close();
                return bytesToHex(md5.digest.digest());
            } catch (Throwable e) {
                Log.e(logTag, "Failed to calculate XML checksum.", e);
                return null;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Every Java platform must support UTF-8, so the wrapped exception is not expected in
     * practice.
     */
    public static String decodeUtf8(byte[] inputCharset) {
        try {
            return new String(inputCharset, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks for delim at every index, and each match closes the current piece and skips past the
     * delimiter. The last piece is always added, so "a::b::" with "::" gives [a, b, ""] and an
     * empty input gives [""].
     */
    public static ArrayList<String> splitByString(String input, String delim) {
        ArrayList<String> result = new ArrayList();
        int rangeStart = 0;
        int i = 0;
        while (i < input.length()) {
            if (input.substring(i).startsWith(delim)) {
                result.add(input.substring(rangeStart, i));
                i += delim.length();
                rangeStart = i;
            } else {
                i++;
            }
        }
        result.add(input.substring(rangeStart, i));
        return result;
    }

    /**
     * An interrupt ends the sleep early and is only printed.
     */
    public static void sleepMillis(int ms) {
        try {
            Thread.sleep((long) ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numeric user and group ids become a non-recursive chown; for example, setOwner(1000, 1000,
     * p) runs chown 1000:1000 "p".
     */
    public static void setOwner(int user, int group, String path) {
        chown(new String[]{path}, Integer.toString(user), Integer.toString(group), false);
    }

    public static void setOwner(int user, int group, String[] paths) {
        chown(paths, Integer.toString(user), Integer.toString(group), false);
    }

    /**
     * Runs sync first so buffered writes reach storage before the reboot binary from
     * MainActivity.getBinary starts. The recovery argument is added when toRecovery is set, and
     * errors are only printed.
     */
    public static void reboot(Context contextification, boolean toRecovery) {
        File binary = MainActivity.getBinary("reboot", MainActivity.binaryResources, contextification);
        try {
            new ShellCommand("sync").shell.waitFor();
            String path = binary.getAbsolutePath();
            if (toRecovery) {
                path = path + " recovery";
            }
            new ShellCommand(path).shell.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * A null value removes the key, so a later readLongExtra returns null instead of a stale
     * value.
     */
    public static void putOptionalLongExtra(Intent intent, String key, Long value) {
        if (value != null) {
            intent.putExtra(key, value);
        } else {
            intent.removeExtra(key);
        }
    }

    /**
     * Copies in 4 KB chunks until read returns no bytes, then closes the output before the input.
     * The streams are closed only on normal completion; if read or write throws, closing is left
     * to the caller.
     */
    public static void copyStreamAndClose(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
            } else {
                outputStream.close();
                inputStream.close();
                return;
            }
        }
    }

    /**
     * ln takes the existing target first and the link name second, so newFile is the target and
     * dest is the link created. Without hardLink, the -s flag makes the link symbolic.
     */
    public static void createLink(String newFile, String dest, boolean hardLink) {
        try {
            new ShellCommand(MainActivity.busyboxPath + " ln" + (hardLink ? "" : " -s") + " \"" + newFile + "\" \"" + dest + "\"").shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Null entries are skipped, and all the remaining paths go to one chmod -R call whose exit
     * status is not checked.
     */
    public static void chmodRecursive(String mode, String[] files) {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(MainActivity.busyboxPath).append(" chmod -R ").append(mode);
        for (String path : files) {
            if (path != null) {
                commandBuilder.append(" \"").append(path).append("\"");
            }
        }
        try {
            new ShellCommand(commandBuilder.toString()).shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /** Like chmodRecursive, for the named paths only. */
    public static void chmod(String mode, String[] files) {
        StringBuilder commandBuilder = new StringBuilder(MainActivity.busyboxPath + " chmod " + mode);
        for (String path : files) {
            if (path != null) commandBuilder.append(" \"").append(path).append("\"");
        }
        new ShellCommand(commandBuilder.toString()).delegate.close();
    }

    /** Copies a file as root, keeping its mode. */
    public static void copyAsRoot(String source, String dest) throws IOException, InterruptedException {
        // -p also carries over ownership and timestamps. Unlike most helpers here, exceptions
        // propagate to the caller.
        new ShellCommand(MainActivity.busyboxPath + " cp -p \"" + source + "\" \"" + dest + "\"").delegate.waitFor();
    }

    /**
     * Deletes all listed paths with one rm and without -r, so directories are not removed;
     * failures are only printed.
     */
    public static void removePaths(List<String> files) {
        try {
            StringBuilder commandBuilder = new StringBuilder();
            commandBuilder.append(MainActivity.busyboxPath).append(" rm");
            for (String path : files) {
                commandBuilder.append(" \"").append(path).append("\"");
            }
            new ShellCommand(commandBuilder.toString()).shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Copies the apk's native libraries for the device ABI into /system/lib/ for a system app with
     * the matching preference, or otherwise into the package's lib directory under
     * StoragePaths.dataPath. The target partition is remounted read-write for the copy and
     * read-only again in the finally block, even when a copy fails.
     */
    public static void extractNativeLibraries(AppEntry entry, File file, boolean system, SharedPreferences prefs, Context contextification) {
        try {
            Set<String> entries = findNativeLibraryEntries(file, true);
            if (entries.isEmpty()) {
                Log.i(logTag, "Found no native library in apk file: \"" + file.getAbsolutePath() + "\"");
                return;
            }
            Log.i(logTag, "Found " + entries.size() + " suitable native libraries in apk file: \"" + file.getAbsolutePath() + "\"");
            String targetDir = (system && PrefUtils.getPutSystemAppNativeLibsInRom(prefs) ? "/system/lib/" : StoragePaths.dataPath + entry.packageName + "/lib/");
            String partition = BackupOps.getPartitionRoot(targetDir);
            ZipFile zipFile = new ZipFile(file);
            try {
                BackupOps.remountReadWrite(partition);
                for (String source : entries) {
                    // Only the file name is kept, so lib/armeabi/libfoo.so lands at targetDir plus
                    // libfoo.so.
                    String dest = targetDir + source.substring(source.lastIndexOf('/') + 1);
                    Log.i(logTag, "Extracting native library: " + source + " => " + dest);
                    InputStream source2 = zipFile.getInputStream(zipFile.getEntry(source));
                    // The library is streamed through a FIFO into a root shell that writes the destination file
                    FifoPipe fifo = new FifoPipe(contextification);
                    // The cat reader starts before the write end is opened, since a FIFO writer
                    // waits until something opens the FIFO for reading. shellQuote keeps paths
                    // that hold quotes or spaces as one shell word.
                    ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " cat " + shellQuote(fifo.file.getAbsolutePath()) + " > " + shellQuote(dest));
                    OutputStream fifoOut = fifo.openOutputStream();
                    try {
                        copyStreamAndClose(source2, fifoOut);
                    } finally {
                        fifoOut.close();
                        source2.close();
                    }
                    // Waiting only after both streams are closed lets cat see end of file and
                    // finish writing dest before the FIFO is deleted.
                    cmd.shell.waitFor();
                    fifo.file.delete();
                    fifo.file = null;
                }
            } finally {
                try {
                    // The nested finally closes the zip even if remounting read-only throws.
                    BackupOps.remountReadOnly(partition);
                } finally {
                    zipFile.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' (close the quote, add an escaped
     * quote, reopen), so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Builds chown with an optional -R and user:group, followed by the non-null paths in double
     * quotes. Failures are only printed.
     */
    public static void chown(String[] files, String user, String group, boolean recursive) {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(MainActivity.busyboxPath).append(" chown ").append(recursive ? "-R " : "").append(user).append(":").append(group);
        for (String path : files) {
            if (path != null) {
                commandBuilder.append(" \"").append(path).append("\"");
            }
        }
        try {
            new ShellCommand(commandBuilder.toString()).shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    public static boolean fileExists(File file) {
        return pathExists(file.getAbsolutePath());
    }

    /**
     * ls -d prints the path itself instead of a directory's contents. The result is true only when
     * that first line equals the argument exactly, so other output, no output or an error gives
     * false.
     */
    public static boolean pathExists(String file) {
        try {
            ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " ls --color=never -d \"" + file + "\"");
            String line = cmd.shell.getReader().readLine();
            cmd.shell.waitFor();
            return file.equals(line);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null unless ls exits with 0, so null means failure and an empty array means no
     * entries.
     */
    public static String[] listFiles(File dir, boolean includeHidden) {
        Collection<String> resultCollection = new ArrayList();
        try {
            if (listEntriesStrict(resultCollection, dir.getAbsolutePath() + "/", includeHidden) == 0) {
                return (String[]) resultCollection.toArray(new String[resultCollection.size()]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * Adds each ls output line as one entry, with -A adding hidden names other than . and .., and
     * returns ls's exit status. All output is read before waitFor, so the process cannot stall on
     * a full pipe.
     */
    public static int listEntriesStrict(Collection<String> outEntries, String path, boolean includeHidden) throws IOException, InterruptedException {
        ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " ls" + (includeHidden ? " -A" : "") + " --color=never \"" + path + "\"");
        BufferedReader reader = cmd.shell.getReader();
        while (true) {
            String line = reader.readLine();
            if (line != null) {
                outEntries.add(line);
            } else {
                return cmd.shell.waitFor();
            }
        }
    }

    public static synchronized Uri nextUniqueUri(int id) {
        Uri parse;
        synchronized (ShellUtils.class) {
            long next = uriCounter + 1;
            uriCounter = next;
            parse = Uri.parse("http://" + id + "/" + next);
        }
        return parse;
    }

    /**
     * stat -L follows symbolic links and %s prints the size in bytes. Missing output or a
     * non-numeric line yields null.
     */
    public static Long getFileSize(String path) {
        try {
            ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " stat -L -c %s \"" + path + "\"");
            String line = cmd.shell.getReader().readLine();
            cmd.shell.waitFor();
            return line == null ? null : Long.valueOf(Long.parseLong(line));
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Adding 256 forces a three-digit hex string whose leading 1 is then dropped: byte 0x0a
     * becomes 266, then "10a", then "0a". Output is lowercase, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toHexString((b & 255) + 256).substring(1));
        }
        return sb.toString();
    }

    /**
     * Takes the ABI names from ro.product.cpu.abi and ro.product.cpu.abi2, read in-process when
     * privileged and through another process otherwise, and replaces either with armeabi when it
     * is empty. Returns the entries under lib/<abi>/ for the primary ABI, and falls back to the
     * secondary ABI's entries only when the primary has none.
     */
    public static HashSet<String> findNativeLibraryEntries(File file, boolean privileged) throws IOException {
        String primaryAbi;
        String secondaryAbi;
        if (privileged) {
            primaryAbi = BackupOps.getSystemProperty("ro.product.cpu.abi");
        } else {
            primaryAbi = BackupOps.getSystemPropertyViaProcess("ro.product.cpu.abi");
        }
        if (privileged) {
            secondaryAbi = BackupOps.getSystemProperty("ro.product.cpu.abi2");
        } else {
            secondaryAbi = BackupOps.getSystemPropertyViaProcess("ro.product.cpu.abi2");
        }
        if (primaryAbi == null || primaryAbi.equals("")) {
            primaryAbi = "armeabi";
        }
        if (secondaryAbi == null || secondaryAbi.equals("")) {
            secondaryAbi = "armeabi";
        }
        String primaryPrefix = "lib/" + primaryAbi + "/";
        String secondaryPrefix = "lib/" + secondaryAbi + "/";
        HashSet<String> primaryMatches = new HashSet();
        HashSet<String> secondaryMatches = new HashSet();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
        try {
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = entry.getName();
                // Because of the else-if, an entry lands in at most one set, so when both ABIs are
                // equal the secondary set stays empty.
                if (name.startsWith(primaryPrefix)) {
                    primaryMatches.add(name);
                } else if (name.startsWith(secondaryPrefix)) {
                    secondaryMatches.add(name);
                }
                // Each entry is closed before the next getNextEntry call; the zip stream is closed
                // in the finally block even if reading fails.
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        if (!primaryMatches.isEmpty()) {
            return primaryMatches;
        }
        return secondaryMatches;
    }

    /**
     * Tries a plain Java delete first and falls back to a root rm only when that fails.
     */
    public static void deleteFile(File file) {
        if (!file.delete()) {
            removePaths(Arrays.asList(new String[]{file.getAbsolutePath()}));
        }
    }

    /**
     * Uses the same 4 KB loop as copyStreamAndClose but leaves both streams open for the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int bytesRead = input.read(buffer);
            if (bytesRead > 0) {
                output.write(buffer, 0, bytesRead);
            } else {
                return;
            }
        }
    }

    /**
     * mv failures are only printed, so the caller gets no result.
     */
    public static void moveFile(String source, String dest) {
        try {
            new ShellCommand(MainActivity.busyboxPath + " mv \"" + source + "\" \"" + dest + "\"").shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The mode defaults to 755 when null. mkdir runs without -p, so each parent directory must
     * already exist.
     */
    public static void makeDirectories(String mode, String[] dirs) {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(MainActivity.busyboxPath).append(" mkdir");
        commandBuilder.append(" -m ").append(mode != null ? mode : "755");
        for (String path : dirs) {
            if (path != null) {
                commandBuilder.append(" \"").append(path).append("\"");
            }
        }
        try {
            new ShellCommand(commandBuilder.toString()).shell.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * du -H follows symbolic links named on the command line, and -s prints one total. The text
     * before indexOf(9), the tab, is parsed as the size. No output gives null, and a line without
     * a tab makes substring throw, which is also caught as null.
     */
    public static Long diskUsage(String root) {
        try {
            ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " du -H -s \"" + root + "\"");
            String line = cmd.shell.getReader().readLine();
            cmd.shell.waitFor();
            // du prints "<size>\t<path>"
            return line == null ? null : Long.valueOf(Long.parseLong(line.substring(0, line.indexOf(9))));
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * A null from File.list means Java cannot read the directory or it is not one. Only then is it
     * set to 755 as root, non-recursively.
     */
    public static void repairAccessRights(File dir) {
        if (dir.list() == null) {
            Log.i(logTag, "Cannot read contents for: " + dir.getAbsolutePath() + " => Applying proper rights.");
            try {
                new ShellCommand(MainActivity.busyboxPath + " chmod 755 \"" + dir.getAbsolutePath() + "\"").shell.waitFor();
                Log.i(logTag, "Access rights were successfully applied.");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Applies chmodRecursive to one path, so a directory's contents change as well.
     */
    public static void chmodPath(String mode, String node) {
        chmodRecursive(mode, new String[]{node});
    }

    /**
     * Maps a failed diskUsage to 0, so an error and an empty tree look the same.
     */
    public static long diskUsageOrZero(String root) {
        Long du = diskUsage(root);
        return du != null ? du.longValue() : 0;
    }

    public static void deleteTree(String rootPath) {
        {
            // Deletion is left entirely to BackupOps.deletePath.
            BackupOps.deletePath(rootPath);
        }
    }

    /**
     * Counterpart of decodeUtf8; a null string throws NullPointerException.
     */
    public static byte[] encodeUtf8(String t) {
        try {
            return t.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a failed getFileSize to 0, so a missing file and an empty one look the same.
     */
    public static long fileSizeOrZero(String node) {
        Long size = getFileSize(node);
        return size != null ? size.longValue() : 0;
    }

    // Always splits on '|'; the delimiter argument is not consulted.
    public static ArrayList<String> splitByChar(String input, char delim) {
        ArrayList<String> result = new ArrayList();
        int rangeStart = 0;
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) == '|') {
                // Consecutive delimiters give empty pieces: "a||b" yields [a, "", b]. The last
                // piece is added after the loop, so a trailing | adds a trailing empty string.
                result.add(input.substring(rangeStart, i));
                rangeStart = i + 1;
            }
            i++;
        }
        result.add(input.substring(rangeStart, i));
        return result;
    }

    /**
     * readlink prints the target of a symbolic link. The result is null when it prints nothing, as
     * for a path that is not a link, or when the command fails.
     */
    public static String getLinkTarget(String linkPath) {
        try {
            ShellCommand cmd = new ShellCommand(MainActivity.busyboxPath + " readlink \"" + linkPath + "\"");
            String ret = cmd.shell.getReader().readLine();
            cmd.shell.waitFor();
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Runs readlink from an argument array instead of a shell line, so the path needs no quoting.
     * Any output line counts as a symbolic link, and errors give false.
     */
    public static boolean isSymlink(String file) {
        String line;
        try {
            ProcessShell processShell = new ProcessShell(new String[]{MainActivity.busyboxPath, "readlink", file});
            line = new BufferedReader(new InputStreamReader(processShell.process.getInputStream())).readLine();
            processShell.process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return false;
        }
        return line != null;
    }
}
