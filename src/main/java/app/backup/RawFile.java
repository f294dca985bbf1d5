/*
 * Adapts a java.io.File to the StorageFile and PipeTarget interfaces, so filesystem paths can be
 * used where tree-based document files are also accepted. Navigation methods wrap new File
 * objects, while query methods delegate to File calls. Directory listing falls back to
 * listLegacyDirectories when File returns null for the emulated storage root, and the tree-only
 * getTopLevel and getUri throw.
 */
package app.backup;

import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File on a mounted storage volume which can also be accessed through the POSIX filesystem API.
 */
public final class RawFile extends StorageFile implements PipeTarget
{
  private static final String logTag = RawFile.class.getName();

  private File file;

  public RawFile(File file)
  {
    this.file = file;
  }

  @Override
  public StorageFile getChild(String name)
  {
    // Renames this file within its parent directory.
    File newFile = new File(this.file.getParentFile(), name);
    if (this.file.renameTo(newFile)) {
      return new RawFile(newFile);
    } else {
      return null;
    }
  }

  @Override
  public void await()
  {
  }

  @Override
  public StorageFile getParent()
  {
    File parentFile = this.file.getParentFile();
    // The filesystem root has no parent, so null is returned there.
    return parentFile != null ? new RawFile(parentFile) : null;
  }

  @Override
  public StorageFile resolveChild(String name)
  {
    // Builds the path only; the child need not exist.
    return new RawFile(new File(this.file, name));
  }

  @Override
  public boolean createFile() throws IOException {
    return this.file.getCanonicalFile().equals(this.file);
  }

  @Override
  public boolean makeDirectory()
  {
    return this.file.mkdir();
  }

  @Override
  public long getLength()
  {
    return this.file.length();
  }

  @Override
  public boolean canWriteFile()
  {
    return file.canWrite();
  }

  @Override
  public boolean equals(Object other)
  {
    // Equal only when both wrap Files with the same path; other StorageFile types never match.
    return !(other instanceof RawFile) ? false : this.file.equals(((RawFile) other).file);
  }

  @Override
  public StorageFile getCanonical() throws IOException
  {
    File canonicalFile = this.file.getCanonicalFile();
    return canonicalFile != this.file ? new RawFile(canonicalFile) : this;
  }

  @Override
  public StorageFile getTopLevel()
  {
    throw new RuntimeException("getTreeFile() is not supported for filesystem files.");
  }

  @Override
  public Uri getUri()
  {
    throw new RuntimeException("getTreeUri() is not supported for filesystem files.");
  }

  @Override
  public Uri getContentUri()
  {
    // Gives a file: scheme Uri of the wrapped path.
    return Uri.fromFile(this.file);
  }

  @Override
  public boolean isTreeRoot()
  {
    return false;
  }

  @Override
  public boolean canWrite()
  {
    return true;
  }

  @Override
  public boolean exists2()
  {
    return this.file.exists();
  }

  @Override
  public boolean isDirectory2()
  {
    return this.file.isDirectory();
  }

  @Override
  public boolean isReadable()
  {
    return this.file.isFile();
  }

  @Override
  public InputStream openInput()
  {
    try {
      return new FileInputStream(this.file);
    } catch (FileNotFoundException e) {
      // The FileNotFoundException reaches callers unwrapped even though openInput declares no
      // checked exception.
      throw sneakyThrow(e);
    }
  }

  @Override
  public OutputStream openOutput(String name, boolean append) throws FileNotFoundException
  {
    // The name argument is unused; append true writes at the end, false truncates the file first.
    return new FileOutputStream(this.file, append);
  }

  @Override
  public boolean exists()
  {
    return this.file.delete();
  }

  @Override
  public String serialize()
  {
    return this.file.getAbsolutePath();
  }

  @Override
  public String getPath2()
  {
    return null;
  }

  @Override
  public String getName2()
  {
    return this.file.getName();
  }

  @Override
  public String getDisplayPath()
  {
    return AppContext.appContext.getString(R.string.storage_internal);
  }

  @Override
  public String getMimeType()
  {
    return this.file.getAbsolutePath();
  }

  @Override
  public PipeTarget getVolume()
  {
    // A filesystem file acts as its own volume.
    return this;
  }

  @Override
  public PipeTarget getVolumeInfo()
  {
    return this;
  }

  @Override
  public boolean isLocalFile()
  {
    return true;
  }

  @Override
  public boolean isWritable()
  {
    // Probe by creating and removing a test directory.
    File writeTestFile = new File(this.file, ".write_test");
    // mkdir returns true only if the directory was created, which needs write access to this
    // directory.
    boolean isWritable = writeTestFile.mkdir();
    if (isWritable) {
      writeTestFile.delete();
    }
    return isWritable;
  }

  @Override
  public StorageFile[] listFiles2()
  {
    File[] files = this.listFiles();
    if (files == null) {
      return null;
    }
    // Null from listFiles is passed on, while an empty listing gives an empty array.
    StorageFile[] wrappedFiles = new StorageFile[files.length];
    for (int i = 0; i < files.length; i++) {
      wrappedFiles[i] = new RawFile(files[i]);
    }
    return wrappedFiles;
  }

  public File[] listFiles()
  {
    File[] fileList = this.file.listFiles();
    // File.listFiles returns null when the path cannot be listed as a directory; only then is the
    // fallback tried.
    if (fileList == null) {
      ArrayList<File> legacyDirs = this.listLegacyDirectories();
      if (legacyDirs != null) {
        // On the emulated root with only "0" present, this yields one entry, root/0.
        fileList = legacyDirs.toArray(new File[legacyDirs.size()]);
      }
    }
    return fileList;
  }

  @Override
  public String[] list2()
  {
    String[] fileList = this.file.list();
    if (fileList == null) {
      ArrayList<File> legacyDirs = this.listLegacyDirectories();
      if (legacyDirs != null) {
        fileList = new String[legacyDirs.size()];
        for (int i = 0; i < legacyDirs.size(); i++) {
          // Same fallback as listFiles, reduced to names, giving {"0"} in the same case.
          fileList[i] = legacyDirs.get(i).getName();
        }
      }
    }
    return fileList;
  }

  @Override
  public boolean isReadOnly()
  {
    return true;
  }

  /*
   * Fallback for when the emulated storage root cannot be listed directly: returns its
   * "legacy" and "0" subdirectories that exist.
   */
  private ArrayList<File> listLegacyDirectories()
  {
    // Null means no fallback, so callers keep the null listing; an empty list instead yields an
    // empty array.
    if (!AppEntry.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1)) {
      return null;
    }
    if (!StoragePaths.emulatedStoragePath.equals(this.file.getAbsolutePath())) {
      return null;
    }
    ArrayList<File> dirs = new ArrayList<>();
    for (String name: new String[] { "legacy", "0" }) {
      File dir = new File(this.file, name);
      if (dir.isDirectory()) {
        dirs.add(dir);
      }
    }
    return dirs;
  }

  @Override
  public File toFile()
  {
    return this.file;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the original throwable is rethrown as is; the RuntimeException
    // return type lets callers write throw sneakyThrow(e) to end the branch.
    throw (T) thrown;
  }
}
