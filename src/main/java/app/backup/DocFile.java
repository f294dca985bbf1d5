/*
 * Base for Storage Access Framework documents, giving them StorageFile operations. Children are
 * found by display name through a per-directory cache that maps names to document ids.
 * findChildUri, listFiles2 and list2 fill that cache from a full children query and replace it
 * wholesale, while createChildDocument and the subclass's rename and delete patch single entries.
 * Chains written by serialize are turned back into objects by parseChain, a tree root followed by
 * one ChildDocFile per name. All content access goes through the application-wide ContentResolver.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class DocFile extends StorageFile {

    private static final String TAG = DocFile.class.getName();

    public abstract String serialize();

    protected abstract Uri getDocumentUri();

    protected abstract Uri getChildrenUri();


    @Override
    public final boolean isLocalFile() {
        return false;
    }

    @Override
    public final File toFile() {
        throw new RuntimeException("Not a filesystem file !");
    }

    @Override
    public final PipeTarget getVolume() {
        return new FileSink(this, false);
    }

    @Override
    public final PipeTarget getVolumeInfo() {
        return new FileSink(this, true);
    }

    public final boolean isWritable2() {
        return true;
    }

    // Each part of the chain is a hex encoded UTF-8 string, the first one being the tree URI
    public static final DocFile parseChain(String chain) {
        DocFile doc = null;
        
        // Splitting on '?' is unambiguous because hex text never contains it. A chain of three
        // parts yields a tree root, a child under it and a grandchild under that, and the
        // grandchild is returned.
        String[] chain_str = chain.split("\\?");
        for (String str : chain_str) {
            str = ShellUtils.decodeUtf8(ShellUtils.hexToBytes(str));
            if (doc == null) {
                doc = new TreeDocumentFile(Uri.parse(str));
            } else {
                doc = new ChildDocFile(doc, str);
            }
        }
        return doc;
    }


    @Override
    public boolean equals(Object obj) {
        // Child documents compare by name and then recursively by parent, so two chains are equal
        // when every name matches down to the root. URI-based documents compare by document URI,
        // and any other pairing, including mixed kinds, is unequal.
        if (!(obj instanceof DocFile)) return false;
        if (this instanceof ChildDocFile && obj instanceof ChildDocFile) {
            return this.getName2().equals(((DocFile) obj).getName2()) && this.getParent().equals(((DocFile) obj).getParent());
        } else if (this instanceof UriDocFile && obj instanceof UriDocFile) {
            return this.getDocumentUri().equals(((DocFile) obj).getDocumentUri());
        } else {
            return false;
        }
    }


    @Override
    public final boolean isReadOnly() {
        // Asks for persistable read and write grants on the URI from getUri; the result is false
        // when the resolver throws SecurityException and true otherwise.
        Uri u = getUri();
        try {
            AppContext.appContext.getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to take persistable URI permission for: " + u.toString());

            return false;
        }
        return true;
    }

    @Override
    public final boolean canWriteFile() {
        return true;
    }


    // --- Child stuff ---
    SyncStringMap childIndex = null;

    /**
     * childIndex maps display names to document ids for this directory. On a cache hit the URI is
     * built from this document's tree URI and the cached id without a query. A miss, including a
     * name the cache lacks, runs a full children query.
     */
    protected final Uri findChildUri(String name)  {
        // The field is read once into a local, so a concurrent replacement of childIndex cannot
        // switch maps in the middle of a lookup.
        SyncStringMap index = childIndex;
        Uri result;
        if (index != null) {
            String docId = index.get(name);
            if (docId != null) {
                Uri u = getDocumentUri();
                if (u == null) return null;
                result = DocumentsContract.buildDocumentUriUsingTree(u, docId);
                return result;
            }
        }

        // The info is not in cache (yet :p)
        Log.d(TAG, "Performing full query to find an existing child: \"" + name + "\"");

        Uri childrenUri = getChildrenUri();
        if (childrenUri == null) return null;
        ContentResolver resolver = AppContext.appContext.getContentResolver();
        Cursor c = resolver.query(childrenUri, new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null, null);

        if (c == null) return null;

        try {
            // A fresh map is filled from every row, not just the match, so later lookups of
            // siblings hit the cache.
            index = new SyncStringMap();
            String result_docId = null;
            final int idColumn = c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID);
            final int nameColumn = c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME);

            // Iterate through all files in the collection, acting on matches
            while (c.moveToNext()) {
                final String documentId = c.getString(idColumn);
                final String displayName = c.getString(nameColumn);

                // With duplicate display names, both the map and result_docId keep the last row
                // seen.
                if (name.equals(displayName)) {
                    result_docId = documentId;
                }

                index.map.put(displayName, documentId);
            }

            // The new index replaces the old one before the result is checked, so even a lookup
            // that finds nothing refreshes the cache.
            childIndex = index;

            if (result_docId != null) {
                Uri u = getDocumentUri();
                if (u == null) return null;
                result = DocumentsContract.buildDocumentUriUsingTree(u, result_docId);
                return result;
            }
        } finally {
            // Runs on every exit path, including the early null return when the document URI is
            // missing.
            c.close();
        }
        return null;
    }

    /**
     * Creates the document under this directory's children URI. A FileNotFoundException from the
     * provider is swallowed and reported as null, like any other failure.
     */
    protected final Uri createChildDocument(String name, String mimeType) {
        Uri parentUri = getChildrenUri();
        if (parentUri == null) return null;

        Uri newUri = null;
        try {
            newUri = DocumentsContract.createDocument(AppContext.appContext.getContentResolver(), parentUri, mimeType, name);
        } catch (FileNotFoundException e) {}
        if (newUri == null) {
            Log.e(TAG, "Failed to create document: \"" + name + "\"");
            return null;
        }

        SyncStringMap index = childIndex;
        // Only an existing cache is patched with the new id; with no cache, the next lookup runs a
        // full query anyway.
        if (index != null) {
            index.put(name, ParentDocFile.getDocumentId(newUri));
        }

        return newUri;
    }

    // Files
    @Override
    public final StorageFile resolveChild(String name) {
        // Nothing is checked here; the child is resolved lazily by name when it is first used.
        return new ChildDocFile(this, name);
    }


    @Override
    public final boolean isWritable() {
        return true;
    }


    @Override
    public final boolean createFile() {
        // Documents have no links, so each is its own canonical form, as in getCanonical.
        return true;
    }

    @Override
    public final StorageFile getCanonical() {
        // Already canonical
        return this;
    }

    @Override
    public final Uri getContentUri() {
        return getDocumentUri();
    }

    @Override
    public final StorageFile[] listFiles2() {
        // A non-directory, a missing children URI and a null cursor all return null rather than an
        // empty array.
        if (!isDirectory2()) return null;

        Log.d(TAG, "Performing full query for listFiles()");
        Uri childrenUri = getChildrenUri();
        if (childrenUri == null) return null;
        ContentResolver resolver = AppContext.appContext.getContentResolver();
        Cursor c = resolver.query(childrenUri, new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null, null);

        if (c == null) return null;

        try {
            SyncStringMap index = new SyncStringMap();
            int i=0;
            // The array is sized from the cursor count, so each row fills exactly one slot.
            StorageFile[] result = new StorageFile[c.getCount()];
            final int idColumn = c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID);
            final int nameColumn = c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME);

            // Iterate through all files in the collection, acting on matches
            while (c.moveToNext()) {
                final String documentId = c.getString(idColumn);
                final String displayName = c.getString(nameColumn);

                // Children carry only their names; their URIs are resolved later through this
                // directory's index, which this call refreshes.
                result[i++] = new ChildDocFile(this, displayName);

                index.map.put(displayName, documentId);
            }

            childIndex = index;
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public final String[] list2() {
        // Runs the same query as listFiles2 and returns names only, while also rebuilding the
        // child index.
        if (!isDirectory2()) return null;

        Log.d(TAG, "Performing full query for list()");
        Uri childrenUri = getChildrenUri();
        if (childrenUri == null) return null;
        ContentResolver resolver = AppContext.appContext.getContentResolver();
        Cursor c = resolver.query(childrenUri, new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null, null);

        if (c == null) return null;

        try {
            SyncStringMap index = new SyncStringMap();
            int i=0;
            String[] result = new String[c.getCount()];
            final int idColumn = c.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID);
            final int nameColumn = c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME);

            // Iterate through all files in the collection, acting on matches
            while (c.moveToNext()) {
                final String documentId = c.getString(idColumn);
                final String displayName = c.getString(nameColumn);

                result[i++] = displayName;

                index.map.put(displayName, documentId);
            }

            childIndex = index;
            return result;
        } finally {
            c.close();
        }
    }
}
