package app.backup;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * A document addressed directly by a URI and built with no parent. It cannot create children or be
 * serialized.
 */
@Deprecated
public class UriDocFile extends ParentDocFile {
    private Uri uri;

    private static final String TAG4 = UriDocFile.class.getName();

    @Override
    protected final Uri getDocumentUri() {
        return uri;
    }

    @Override
    public final OutputStream openOutput(String mimeType, boolean append) throws FileNotFoundException, LicenseException {
        // No need tocheck for the mimeType since we should not be able to create a file from this class
        return openOutputStream3(uri, append);
    }

    @Override
    public final boolean makeDirectory() {
        return false;
    }

    @Override
    public final String serialize() {
        throw new RuntimeException("MyFile_doc_node_byUri should not be serialized.");
    }

    @Override
    public final String getName2() {
        // An empty string is returned when the provider gives no display name.
        String result = queryColumn(Document.COLUMN_DISPLAY_NAME);
        if (result != null) {
            return result;
        } else {
            return "";
        }
    }

    @Override
    public final String getPath2(){
        // With no parent, the path is the name of the package matched to the URI, or null if none
        // matches.
        if (parent != null) return parent.getPath2();

        // If it has no parents it may point to a file in app folders
        PackageInfo pi = PackageLookup.findPackageInfo(uri);
        if (pi != null) {
            return pi.packageName;
        } else {
            return null;
        }
    }

    @Override
    public final String getDisplayPath(){
        // If it has no parents it may point to a file in app folders
        if (parent != null) return parent.getDisplayPath();

        return PackageLookup.getLabel(uri, PackageLookup.findPackageInfo(uri));
    }

    protected UriDocFile(Uri uri) {
        // The parent is null, so getPath2 and getDisplayPath fall back to package lookups.
        super(null);
        this.uri = uri;
    }
}
