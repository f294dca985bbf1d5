/*
 * Represents a document by its parent and display name, resolving its URI through the parent on
 * every call and creating the document on first write; serialize appends the hex-encoded name to
 * the parent's chain.
 */
package app.backup;

import android.net.Uri;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public final class ChildDocFile extends ParentDocFile {

    private final String name;

    private static final String TAG3 = ChildDocFile.class.getName();

    // Documents files
    public ChildDocFile(DocFile parent, String name) {
        super(parent);
        this.name = name;
    }

    @Override
    protected final Uri getDocumentUri() {
        // The URI is looked up each time rather than stored, so renames and deletions recorded in
        // the parent's child index are picked up. The result is null when no such child exists.
        return parent.findChildUri(name);
    }

    @Override
    public final OutputStream openOutput(String mimeType, boolean append) throws FileNotFoundException, LicenseException {
        Uri childUri = parent.findChildUri(name);
        // A missing child is created with the caller's MIME type; if creation also fails, the
        // caller gets FileNotFoundException.
        if (childUri == null) {
            childUri = parent.createChildDocument(name, mimeType);
            if (childUri == null) {
                throw new FileNotFoundException();
            }
        }
        return openOutputStream3(childUri, append);
    }

    @Override
    public final boolean makeDirectory() {
        // Any existing child of that name, file or directory, makes this return false.
        if (parent.findChildUri(name) != null) {
            return false;
        } else { 
            return parent.createChildDocument(name, Document.MIME_TYPE_DIR) != null;
        }
    }

    @Override
    public final String serialize() {
        return parent.serialize() + '?' + ShellUtils.bytesToHex(ShellUtils.encodeUtf8(name));
    }

    @Override
    public final String getName2() {
        return name;
    }

    @Override
    public final String getPath2(){
        return parent.getPath2();
    }


    @Override
    public final String getDisplayPath(){
        return parent.getDisplayPath();
    }

}
