/*
 * Reads a YAFFS image as fixed 2112-byte chunks and either lists the paths it holds or recreates
 * them on disk through busybox shell commands. processImage runs the read loop and hands each
 * chunk to processChunk. processChunk decodes object headers, rebuilds each path from a map of
 * object id to entry that fills as headers arrive, and asks an EntryHandler whether and where to
 * write it. Listing and extraction share this path and differ only in the handler: listFiles
 * passes a FileListCollector, extractFiles a FileExtractor. Parents and hardlink targets are
 * looked up only among headers already read.
 */
package app.backup;

import android.content.Context;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ChmodHelper {
    static final String TAG = ChmodHelper.class.getName();

    /**
     * Callback used by processChunk for each header. getOutputFile returns the base directory for
     * the entry, or null to skip writing it, in which case a file's data chunks are skipped.
     * onEntryProcessed runs after the object has been handled.
     */
    interface EntryHandler {
        File getOutputFile(YaffsEntry inputEntry);
        void onEntryProcessed(YaffsEntry inputEntry);
    }

    /**
     * Node in the tree of decoded objects. Each node keeps only its own name and its parent, and
     * the full path is rebuilt on demand.
     */
    static final class YaffsEntry {
        public final YaffsEntry parent;
        private String name;

        public YaffsEntry(YaffsEntry parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        /**
         * Joins names from the top down by recursing through parents. For example, a child "b"
         * under a parentless entry "a" gives "a/b".
         */
        public final String getPath() {
            if (parent != null) {
                return parent.getPath() + "/" + name;
            } else {
                return name;
            }
        }
    }

    /**
     * Assembles four bytes as a little-endian int. Masking with 0xff stops sign extension, so
     * bytes FF 00 00 00 give 255, not -1.
     */
    private static int readLeInt(byte[] buf, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result |= ( ((int)buf[offset + i]) & 0xff ) << (i * 8);
        }
        return result;
    }

    /** Throws if the target does not lie within the given base directory. */
    private static void ensureInside(File base, File target) throws IOException {
        // Only the parent is canonicalised, so a target that does not exist yet still resolves.
        // The separator suffix keeps a sibling such as base-other from matching base, and the
        // names . and .. are refused outright.
        String basePath = base.getCanonicalPath();
        String parentPath = target.getAbsoluteFile().getParentFile().getCanonicalPath();
        String name = target.getName();
        if (name.equals(".") || name.equals("..")
                || !(parentPath.equals(basePath) || parentPath.startsWith(basePath + File.separator))) {
            throw new IOException("Entry outside of output directory: " + target.getPath());
        }
    }

    /** Wraps a value in single quotes so that the shell takes it literally. */
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's turns into
        // 'it'\''s'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Returns the first line printed by busybox stat -c %a, the octal permission bits such as 644.
     * It reads that line before waiting for the process, and returns null if an IOException or
     * interruption occurs.
     */
    public static String getFilePermissions(String path) {
        try {
            ShellCommand statCommand = new ShellCommand(MainActivity.busyboxPath + " stat -c %a " + shellQuote(path));
            String result = statCommand.process.getReader().readLine();
            statCommand.process.waitForExit();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes a fixed-width, NUL-terminated UTF-8 field. The scan stops at the first zero byte or
     * at size, so a name filling the whole field is still read.
     */
    private static String readCString(byte[] buffer, int offset, int size) {
        int length;
        for (length = 0; length < size && buffer[offset + length] != 0; length++) {
        }

        try {
            return new String(buffer, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // No way this can ever happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills files through a FileListCollector and returns null instead of a partial list if
     * reading fails.
     */
    public static ArrayList<String> listFiles(File imagePath, Context context) {
        ArrayList<String> files = new ArrayList<String>();
        try {
            processImage(imagePath, new FileListCollector(files), context);
        } catch (IOException e) {
            Log.e(TAG, "Failed to list files from yaffs image.", e);
            files = null;
        }
        return files;
    }

    /**
     * processChunk may read further chunks itself for file data, so this loop resumes after them.
     * A short read anywhere throws, because every chunk must be exactly 2112 bytes. The finally
     * block closes the file even when a handler or shell step throws.
     */
    private static void processImage(File imagePath, EntryHandler entryHandler, Context context)
            throws IOException {
        Log.i(TAG, "Input file: " + imagePath.getAbsolutePath());

        RandomAccessFile imageFile = null;

        try {
            imageFile = new RandomAccessFile(imagePath, "r");

            // Object id to entry for every header seen so far, used to resolve parents and
            // hardlink targets.
            Map<Integer, YaffsEntry> directories = new HashMap<Integer, YaffsEntry>();

            // One chunk: 2048 data bytes followed by a tag area, whose fields are read at offsets
            // 2048 to 2063.
            byte[] buffer = new byte[2112];
            int bytesRead;
            while ((bytesRead = imageFile.read(buffer)) != -1) {
                if (bytesRead != 2112) {
                    throw new IOException("Truncated image file");
                }

                processChunk(imageFile, buffer, directories, entryHandler, context);
            }

            Log.i(TAG, "End of file.");
        } finally {
            if (imageFile != null) {
                imageFile.close();
            }
        }
    }

    /**
     * Header field offsets are laid out after the 256-byte name at 10. Mode is at 268, owner at
     * 272, group at 276, size at 292, the equivalent id at 296, the alias from 300 to 459, and
     * rdev at 460.
     */
    private static void processChunk(RandomAccessFile imageFile, byte[] buffer,
            Map<Integer, YaffsEntry> directories, EntryHandler entryHandler, Context context)
            throws IOException {
        final int parentOffset = 4;
        final int objectTypeOffset = 0;
        final int nameOffset = 10;
        final int nameLength = 256;
        final int modeOffset = nameOffset + nameLength + 2;
        final int ownerOffset = modeOffset + 4;
        final int groupOffset = modeOffset + 8;
        final int sizeOffset = modeOffset + 24;
        final int equivOffset = modeOffset + 28;
        final int aliasOffset = equivOffset + 4;
        final int aliasLength = 160;
        final int rdevOffset = aliasOffset + aliasLength;

        // The tag fields follow the data area. The object id is at 2052 and the chunk's byte count
        // at 2060.
        int chunkId = readLeInt(buffer, 2048);
        int objectId = readLeInt(buffer, 2052);
        int dataChunkCount = readLeInt(buffer, 2056);
        int chunkSize = readLeInt(buffer, 2060);
        // Only object header chunks are handled here
        if (chunkSize == 0xFFFF) {
            int objectType = readLeInt(buffer, objectTypeOffset);
            int parent = readLeInt(buffer, parentOffset);
            String name = readCString(buffer, nameOffset, nameLength);
            int mode = readLeInt(buffer, modeOffset);
            int owner = readLeInt(buffer, ownerOffset);
            int group = readLeInt(buffer, groupOffset);
            int dataSize = readLeInt(buffer, sizeOffset);
            int equivId = readLeInt(buffer, equivOffset);
            String alias = (objectType == 2)
                    ? readCString(buffer, aliasOffset, aliasLength)
                    : null;
            int rdev = readLeInt(buffer, rdevOffset);

            // If the parent id has not been seen yet, the parent is null and the path starts at
            // this name. Every entry is stored under its id, not only directories, which the
            // hardlink case relies on.
            YaffsEntry parentEntry = directories.get(parent);
            YaffsEntry entry = new YaffsEntry(parentEntry, name);
            directories.put(objectId, entry);

            // Keeps only the nine permission bits, so mode 0100644 becomes the string "644".
            String imposedMode = Integer.toOctalString(mode & 0777);

            // A null base skips this entry. Otherwise the target under base is checked to lie
            // inside it before anything is written.
            File internalPath = entryHandler.getOutputFile(entry);
            File actualPath = (internalPath != null)
                    ? new File(internalPath, "data" + entry.getPath()) : null;
            if (actualPath != null) {
                ensureInside(internalPath, actualPath);
            }
            String linkSource;

            switch (objectType) {
            case 1:
                // Regular file
                if (internalPath != null) {
                    // Data is staged in one fixed cache file, which is deleted if copying fails.
                    File temporaryFile = new File(context.getCacheDir(), "._yaffs_extracted");
                    BufferedOutputStream outputStream = null;
                    try {
                        outputStream = new BufferedOutputStream(
                                new FileOutputStream(temporaryFile));

                        // Each following chunk carries its byte count at 2060. Copying stops once
                        // exactly dataSize bytes are written, and a chunk claiming more than
                        // remains is rejected. A dataSize of 0 reads no chunks.
                        int bytesRemaining = dataSize;
                        while (bytesRemaining != 0) {
                            int bytesRead = imageFile.read(buffer);
                            if (bytesRead != 2112) {
                                throw new IOException("Truncated image file");
                            }

                            chunkSize = readLeInt(buffer, 2060);
                            if (chunkSize > bytesRemaining) {
                                throw new IOException("Corrupted image file");
                            }

                            outputStream.write(buffer, 0, chunkSize);
                            bytesRemaining -= chunkSize;
                        }

                        outputStream.close();
                    } catch (IOException e) {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        temporaryFile.delete();
                        throw e;
                    }

                    // Mode and owner are set after the move, so they apply to the final file.
                    ShellUtils.moveFile(temporaryFile.getAbsolutePath(), actualPath.getAbsolutePath());

                    chmod(imposedMode, actualPath.getAbsolutePath());
                    ShellUtils.setOwner(owner, group, actualPath.getAbsolutePath());
                } else {
                    // Rounds dataSize up to whole 2048-byte payloads, each stored as 2112 bytes.
                    // For example, 5000 bytes need 3 chunks, so 6336 bytes are skipped.
                    int bytesToSkip = ( (dataSize + 2048 - 1) / 2048 ) * 2112;
                    if (imageFile.skipBytes(bytesToSkip) != bytesToSkip) {
                        throw new IOException("Truncated image file");
                    }
                }
                break;
            case 3:
                // Directory
                if (internalPath != null) {
                    ShellUtils.makeDirectories(imposedMode, new String[] { actualPath.getAbsolutePath() });
                    ShellUtils.setOwner(owner, group, actualPath.getAbsolutePath());
                }
                break;
            case 2:
                // Symlink
                if (internalPath != null) {
                    // The alias, read from the header only for this type, becomes the link target.
                    ShellUtils.createLink(alias, actualPath.getAbsolutePath(), false);

                    chmod(imposedMode, actualPath.getAbsolutePath());
                    ShellUtils.setOwner(owner, group, actualPath.getAbsolutePath());
                }
                break;
            case 4:
                // Hardlink
                YaffsEntry equivEntry = directories.get(equivId);
                if (equivEntry != null) {
                    linkSource = new File(internalPath, "data" + equivEntry.getPath()).getAbsolutePath();
                } else {
                    throw new IOException("Broken directory structure.");
                }

                if (internalPath != null) {
                    ensureInside(internalPath, new File(linkSource));
                    ShellUtils.createLink(linkSource, actualPath.getAbsolutePath(), true);
                    chmod(imposedMode, actualPath.getAbsolutePath());
                    ShellUtils.setOwner(owner, group, actualPath.getAbsolutePath());
                }
                break;
            case 5:
                // Special file
                if (internalPath != null) {
                    // Takes 8 bits each from rdev, so rdev 0x0103 gives major 1 and minor 3.
                    int deviceMajor = (rdev >> 8) & 0xFF;
                    int deviceMinor = rdev & 0xFF;

                    // Bits 12 to 15 of mode choose mknod's type: 6 gives b, 2 gives c, 1 gives p.
                    int specialType = (mode >> 12) & 0x0F;

                    switch (specialType) {
                    case 6:
                        mknod(actualPath.getAbsolutePath(), imposedMode, "b", deviceMajor,
                                deviceMinor);
                        break;
                    case 2:
                        mknod(actualPath.getAbsolutePath(), imposedMode, "c", deviceMajor,
                                deviceMinor);
                        break;
                    case 1:
                        mknod(actualPath.getAbsolutePath(), imposedMode, "p", deviceMajor,
                                deviceMinor);
                        break;
                    default:
                        Log.w(TAG, "Ignoring unknown special file type: " + specialType);
                        break;
                    }

                    ShellUtils.setOwner(owner, group, actualPath.getAbsolutePath());
                }
                break;
            default:
                Log.w(TAG, "Unknown object type: " + objectType);
            }

            // Runs for every header, including skipped entries and unknown types.
            entryHandler.onEntryProcessed(entry);
        }
    }

    /**
     * Runs busybox chmod and waits for it. The mode goes in unquoted, and the callers here pass
     * octal digits from toOctalString.
     */
    public static void chmod(String imposedMode, String path) {
        try {
            new ShellCommand(MainActivity.busyboxPath + " chmod " + imposedMode + " " + shellQuote(path))
                    .process.waitForExit();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the node with its mode in a single busybox call and waits for it; an interruption is
     * only logged.
     */
    private static void mknod(String actualPath, String imposedMode, String type, int deviceMajor,
            int deviceMinor) {
        try {
            new ShellCommand(MainActivity.busyboxPath + " mknod -m " + imposedMode + " " + shellQuote(actualPath) + " "
                    + type + " " + deviceMajor + " " + deviceMinor)
                            .process.waitForExit();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts through a FileExtractor into outputPath. It returns false on any I/O error, and
     * anything already written stays in place.
     */
    public static boolean extractFiles(File imagePath, File outputPath,
            ArrayList<String> files, Context context) {
        try {
            processImage(imagePath, new FileExtractor(files, outputPath), context);
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract files from yaffs image.", e);
            return false;
        }
        return true;
    }
}
