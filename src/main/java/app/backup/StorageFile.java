/*
 * Abstract file handle over either a local File or a Uri, with abstract primitives for subclasses
 * and final helpers built on them. The aliases forward to the primitives, and openOutputStream2
 * turns a LicenseException into an unchecked one. moveTo combines exists2, getParent, rename, copy
 * and delete to move a file.
 */
package app.backup;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that is either a local {@link File} or addressed by a {@link Uri}.
 */
public abstract class StorageFile implements FileStore {

  private static final String logTag = StorageFile.class.getName();
  
  public abstract Uri getUri();
  public abstract String getPath2();
  public abstract Uri getContentUri();
  public abstract StorageFile getParent();
  public abstract StorageFile getChild(String name) ;
  public abstract String getName2();
  public abstract String getDisplayPath();
  public abstract StorageFile resolveChild(String name);
  public abstract String getMimeType();
  public abstract boolean isDirectory2();
  public boolean isFile() { return isReadable(); }
  public abstract StorageFile getCanonical() throws IOException;
  public abstract boolean createFile() throws IOException;
  public abstract boolean makeDirectory();
  public abstract boolean exists2();
  @Override
  public abstract long getLength();
  @Override
  public abstract InputStream openInput();
  @Override
  public abstract OutputStream openOutput(String mime, boolean append) throws FileNotFoundException, LicenseException;
  /** FileStore.exists() is the deletion in every subclass. */
  public final boolean delete() { return exists(); }
  public final boolean delete2() { return exists(); }
  public abstract StorageFile[] listFiles2();
  public abstract String[] list2();
  public abstract StorageFile getTopLevel();
  public abstract boolean isTreeRoot();
  public abstract boolean isLocalFile();
  public abstract boolean canWriteFile(); 
  public abstract File toFile();
  public abstract boolean isReadOnly();
  public abstract boolean canWrite();
  public abstract boolean isReadable();
  public abstract PipeTarget getVolume();
  public abstract PipeTarget getVolumeInfo();
  public abstract String serialize();
  public abstract boolean isWritable();

  // Other names callers use. getMimeType() gives the full path shown to the user, getPath2() the
  // package of the documents provider.
  public final String getName() { return getName2(); }
  public final String getFileName() { return getName2(); }
  public final String getPath() { return getMimeType(); }
  public final String getDisplayName() { return getMimeType(); }
  public final String getDocumentsProvider() { return getPath2(); }
  public final String[] list() { return list2(); }
  public final StorageFile[] listChildren() { return listFiles2(); }
  public final InputStream openInputStream() { return openInput(); }
  public final boolean takePersistablePermission() { return isReadOnly(); }
  
  @Override
  public abstract boolean equals(Object other);

  /**
   * Opens the stream for overwrite, not append. A LicenseException is rethrown wrapped in a
   * RuntimeException, so callers such as moveTo see it unchecked.
   */
  public final OutputStream openOutputStream2(String mime) throws FileNotFoundException {
    try {
      return openOutput(mime, false);
    } catch(LicenseException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns the moved file or null. It tries, in turn, a local File rename when both sides are
   * local files, the same-parent case, and a stream copy for anything that is not a directory.
   */
  public final StorageFile moveTo(StorageFile dest) {
    // Returns null when the source is missing or when the destination's parent is not a directory.
    if(!exists2()) return null;
    if(!dest.getParent().isDirectory2()) return null;
    if(isLocalFile() && dest.isLocalFile() && toFile().renameTo(dest.toFile())) return dest;
    // Same parent: a rename is enough
    if(dest.getParent().equals(getParent())) {
      return getChild(dest.getName2());
    }
    // Directories are handled only by the rename and same-parent paths above.
    if(isDirectory2()) {
      Log.e(logTag, "MyFile.moveTo() cannot move directories in the general case.");
      return null;
    }
    assert isFile();
    // Copy the contents, then delete the source
    try {
      OutputStream dstStream = dest.openOutputStream2("application/octet-stream");
      try {
        // The output is opened before the input. The nested finally blocks close each stream that
        // was opened, even if the copy throws.
        InputStream srcStream = openInput();
        try {
          // Copies in 4096-byte chunks until read returns -1. Example: a 10000-byte file takes
          // writes of 4096, 4096 and 1808 bytes.
          byte[] buf = new byte[4096];
          int read;
          while ((read = srcStream.read(buf)) > 0) {
              dstStream.write(buf, 0, read);
          }
        } finally {
          srcStream.close();
        }
      } finally {
        dstStream.close();
      }
      // This runs only after both streams have closed without an error.
      delete();
      return dest;
    } catch(IOException e) {
      // On any IOException the partly written destination is deleted and null is returned; the
      // source is left as it was.
      dest.delete();
      return null;
    }
  }
}
