package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Wraps a ContentResolver so that every call goes to one fixed provider authority. The real target
 * is passed as the "uri" query parameter, which Uri.Builder encodes.
 */
public final class ContentResolverHelper {
    final ContentResolver resolver;

    public ContentResolverHelper(ContentResolver resolver) {
        this.resolver = resolver;
    }

    // Each request is routed through the add-on's content provider, with the target URI as a parameter
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        return this.resolver.query(Uri.parse("content://com.example.backupaddon.CP").buildUpon().appendQueryParameter("uri", uri.toString()).build(), projection, selection, selectionArgs, null);
    }

    public final Uri insert(Uri uri, ContentValues values) {
        return this.resolver.insert(Uri.parse("content://com.example.backupaddon.CP").buildUpon().appendQueryParameter("uri", uri.toString()).build(), values);
    }

    public final void delete(Uri uri, String selection, String[] selectionArgs) {
        this.resolver.delete(Uri.parse("content://com.example.backupaddon.CP").buildUpon().appendQueryParameter("uri", uri.toString()).build(), null, null);
    }
}
