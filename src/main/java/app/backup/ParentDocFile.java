/*
 * Shared behaviour for documents that have a parent DocFile. Existence, type, size and readability
 * are answered by one-column provider queries on the document's own URI. Rename (getChild) and
 * delete (exists) act on the document and then patch the parent's child index, so later name
 * lookups stay consistent. The tree URI, top level and write permission are delegated up the
 * parent chain.
 */
package app.backup;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ParentDocFile extends DocFile {
    /**
     * Null when a subclass is built from a bare URI and passes null to the constructor.
     */
    final DocFile parent;

    private static final String TAG2 = ParentDocFile.class.getName();

    protected static final OutputStream openOutputStream3(Uri uri, boolean append) throws FileNotFoundException, LicenseException {
        try {
            // Mode "wa" appends and "w" truncates. If an append is rejected with
            // IllegalArgumentException, it surfaces as LicenseException, while a plain write
            // rethrows the original exception.
            return AppContext.appContext.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
        } catch (IllegalArgumentException e) {
            if (append) {
                throw new LicenseException();
            } else {
                throw e;
            }
        }
    }

    protected static String getDocumentId(Uri childUri) {
        return DocumentsContract.getDocumentId(childUri);
    }

    public ParentDocFile(DocFile parent) {
        super();
        this.parent = parent;
    }


    protected final String queryColumn(String columnName) {
        // columnName : e.g. Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE
        Uri docUri = getDocumentUri();
        if (docUri == null) return null;
        Cursor c = null;

        try {
            // Selecting by the document's own id restricts the cursor to that one row. An
            // IllegalArgumentException from the provider is treated as no value.
            c = AppContext.appContext.getContentResolver().query(docUri, new String[]{columnName}, Document.COLUMN_DOCUMENT_ID + " = ?", new String[]{DocumentsContract.getDocumentId(docUri)}, null);
        } catch (IllegalArgumentException e) { return null; }

        if (c == null) return null;
        try {
            int column = c.getColumnIndexOrThrow(columnName);
            // An empty cursor falls through to null.
            if (c.moveToNext()) {
                // We assume the column is a string
                return c.getString(column);
            }
        } finally {
            c.close();
        }

        return null;
    }

    @Override
    public final boolean isDirectory2() {
        return Document.MIME_TYPE_DIR.equals(queryColumn(Document.COLUMN_MIME_TYPE));
    }

    @Override
    public final boolean isReadable() {
        String mimeType = queryColumn(Document.COLUMN_MIME_TYPE);
        // A null MIME type means the query returned nothing, so the document counts as unreadable,
        // as directories do.
        return mimeType != null && !Document.MIME_TYPE_DIR.equals(mimeType);
    }

    @Override
    public final boolean canWrite() {
        return parent.canWrite();
    }

    @Override
    public final boolean exists2() {
        return queryColumn(Document.COLUMN_MIME_TYPE) != null;
    }

    @Override
    public final long getLength() {
        String result = queryColumn(Document.COLUMN_SIZE);
        if (result != null) {
            // The size arrives as a decimal string through queryColumn; an absent size reads as 0.
            return Long.parseLong(result);
        } else {
            return 0;
        }
    }

    @Override
    public final StorageFile getChild(String displayName) {
        // Renames this document through the provider and returns a new child under the same parent
        // with the new name. This object keeps the old name.
        Uri u = getDocumentUri();
        if (u == null) return null;
        String oldName = getName2();

        Uri newDoc = null;
        try {
            newDoc = DocumentsContract.renameDocument(AppContext.appContext.getContentResolver(), u, displayName);
        } catch (FileNotFoundException e) {}
        if (newDoc == null) {
            Log.e(TAG2, "Failed to rename document: \"" + oldName + "\" to \"" + displayName + "\"");
            return null;
        }

        SyncStringMap index = parent.childIndex;
        if (index != null) {
            // Moving the cache entry keeps the parent's name-to-id map valid without a requery.
            index.rename(oldName, displayName);
        }

        return new ChildDocFile(parent, displayName);
    }

    @Override
    public final StorageFile getParent() {
        return parent;
    }

    @Override
    public final boolean exists() {
        String oldName = getName2();
        Uri uri = getDocumentUri();
        if (uri == null) return false;

        boolean result = false;

        try {
            // Deletes the document, and a FileNotFoundException counts as failure. The parent's
            // cache entry is dropped only on success.
            result = DocumentsContract.deleteDocument(AppContext.appContext.getContentResolver(), uri);
        } catch (FileNotFoundException e) {}

        if (result) {
            SyncStringMap index = parent.childIndex;
            if (index != null) {
                index.remove(oldName);
            }
        } else {
            Log.w(TAG2, "Failed to delete a supposedly existing document: \"" + oldName + "\"");
        }

        return result;
    }

    @Override
    public final StorageFile getTopLevel() {
        return parent.getTopLevel();
    }

    @Override
    public final boolean isTreeRoot() {
        return false;
    }

    @Override
    public final Uri getUri() {
        return parent.getUri();
    }

    @Override
    public final InputStream openInput() {
        try {
            Uri uri = getDocumentUri();
            if (uri == null) throw new FileNotFoundException();
            return AppContext.appContext.getContentResolver().openInputStream(uri);
        } catch (Throwable t) {
            // sneakyThrow never returns. The throw keyword only satisfies javac, and this lets
            // checked exceptions such as FileNotFoundException pass through undeclared.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected final Uri getChildrenUri() {
        Uri uri = getDocumentUri();
        if (uri == null) return null;
        // The children URI is built from this document's own id, so children are listed within the
        // same tree grant.
        return DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
    }


    @Override
    public final String getMimeType() {
        // Joins the parent's value and this name with '/', so if the parent returns "X", a child
        // named "y" returns "X/y".
        return parent.getMimeType() + "/" + getName2();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
