package app.backup;

import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mounted storage volume represented through the Android 5 Tree API.
 */
public final class TreeDocumentFile extends DocFile
{
  private static final String logTag2 = TreeDocumentFile.class.getName();

  private final PackageInfo packageInfo;
  private final String label;

  /**
   * Uri of the directory to list files of, also the mounting point on which the user granted
   * access through the Tree API.
   */
  private final Uri treeUri;

  public TreeDocumentFile(Uri treeUri)
  {
    this.treeUri = treeUri;
    // Both lookups run once, at construction. packageInfo may be null, and getPath2 allows for
    // that.
    this.packageInfo = PackageLookup.findPackageInfo(this.treeUri);
    this.label = PackageLookup.getLabel(this.treeUri, this.packageInfo);
  }

  @Override
  public StorageFile getChild(String name)
  {
    return null;
  }

  @Override
  public StorageFile getParent()
  {
    return null;
  }

  @Override
  public String getName2()
  {
    return "";
  }

  @Override
  public long getLength()
  {
    return 0;
  }

  @Override
  public boolean equals(Object other)
  {
    // Two roots are equal exactly when their tree URIs are equal. The package and label play no
    // part.
    return (other instanceof TreeDocumentFile && this.treeUri.equals(((TreeDocumentFile) other).treeUri));
  }

  @Override
  public StorageFile getTopLevel()
  {
    return this;
  }

  /**
   * Returns an URI which identifies the mount point on which permission
   * to access files on a part of the file system was granted by the user. You
   * may retrieve files underneath this mount point using Android's document
   * contract API interface.
   */
  @Override
  public Uri getUri()
  {
    return this.treeUri;
  }

  @Override
  public boolean isTreeRoot()
  {
    return true;
  }

  @Override
  protected Uri getDocumentUri()
  {
    return this.treeUri;
  }

  @Override
  protected Uri getChildrenUri()
  {
    // The children URI is built from the tree's own document id, so it lists the top of the
    // granted tree.
    return DocumentsContract.buildChildDocumentsUriUsingTree(this.treeUri,
        DocumentsContract.getTreeDocumentId(this.treeUri));
  }

  @Override
  public boolean canWrite()
  {
    // Write access is judged by whether the granted tree can still be queried. A revoked grant
    // throws SecurityException and gives false.
    try {
      Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.treeUri,
          DocumentsContract.getTreeDocumentId(this.treeUri));
      if (childrenUri == null) {
        return false;
      }
      // An empty projection asks for no columns. Only whether a cursor comes back matters.
      Cursor ls = AppContext.appContext.getContentResolver().query(childrenUri,
          new String[0], null, null, null);
      if (ls != null) {
        ls.close();
        return true;
      }
    } catch (SecurityException e) {
      return false;
    }
    return false;
  }

  @Override
  public boolean exists2()
  {
    return true;
  }

  @Override
  public boolean isDirectory2()
  {
    return true;
  }

  @Override
  public boolean isReadable()
  {
    return false;
  }

  @Override
  public InputStream openInput()
  {
    // The tree root is not a readable file. FileNotFoundException escapes even though openInput
    // doesn't declare it.
    throw sneakyThrow(new FileNotFoundException());
  }

  @Override
  public OutputStream openOutput(String name, boolean append) throws FileNotFoundException
  {
    throw new FileNotFoundException();
  }

  @Override
  public boolean makeDirectory()
  {
    return false;
  }

  @Override
  public boolean exists()
  {
    return false;
  }

  @Override
  public String serialize()
  {
    // Each UTF-8 byte of the URI string becomes two hex digits. For example, a 40-byte URI
    // serializes to 80 characters.
    return ShellUtils.bytesToHex(ShellUtils.encodeUtf8(this.treeUri.toString()));
  }

  @Override
  public String getPath2()
  {
    // This is null when no package matched the tree URI.
    return this.packageInfo != null ? this.packageInfo.packageName : null;
  }

  @Override
  public String getDisplayPath()
  {
    return this.label;
  }

  @Override
  public String getMimeType()
  {
    return "[" + this.label + "]";
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is erased, so the cast checks nothing and any Throwable is rethrown as is. The
    // RuntimeException return type lets callers write "throw".
    throw (T) thrown;
  }
}
