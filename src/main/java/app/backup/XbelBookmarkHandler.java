/*
 * Exports the browser's bookmarks to XBEL XML and imports them back, working through the content
 * resolver. The constructor picks the bookmarks content URI and whether the provider has folders.
 * Below Marshmallow it first probes the browser provider for a root folder id, then falls back to
 * the Browser class's BOOKMARKS_URI, read by reflection. On Marshmallow and later the URI stays
 * null. readFrom replaces the stored bookmarks while it pull-parses a file. writeTo writes a
 * header and a count, then writeBookmarks walks the folder tree recursively.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XbelBookmarkHandler implements ExtraInfo.DataHandler
{
	private final static String TAG = XbelBookmarkHandler.class.getName();

	/**
	 * Thrown when the reflective read of BOOKMARKS_URI fails; the constructor catches it and
	 * leaves the URI null.
	 */
	static final class UriLookupException extends Exception
	{
		private UriLookupException()
		{
			super();
		}
	}

	/**
	 * Thrown when the folder-id query returns no cursor or not exactly one row, which makes the
	 * constructor give up on folder support.
	 */
	static final class MissingFolderException extends Exception
	{
		private MissingFolderException()
		{
			super();
		}
	}

	/**
	 * Target of every query, insert and delete; null when both lookups fail, and always null on
	 * Marshmallow and later.
	 */
	final Uri bookmarksUri;
	final ContentResolver resolver;
	/**
	 * True only after the folder probe succeeds. It chooses the folder schema (parent, folder,
	 * created) over the flat schema (bookmark = 1, date).
	 */
	private final boolean hasFolders;
	/**
	 * Root folder id from the probe, null without folders; it is the bottom parent on import and
	 * the starting parent on export.
	 */
	private final Long folderId;

	public XbelBookmarkHandler()
	{
		this.resolver = AppContext.appContext.getContentResolver();
		boolean hasFolders = false;
		Long folderId = null;
		Uri bookmarksUri = null;

		if(!AppEntry.isApiAtLeast(Build.VERSION_CODES.M))
		{
			if(AppEntry.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB))
			{
				try
				{
					final Uri browserUri = Uri.parse("content://com.android.browser/bookmarks");

					final Cursor cursor = this.resolver.query(browserUri.buildUpon()
							.appendPath("folder").appendPath("id").build(), new String[] { "_id" }, null, null,
							null);

					// Exactly one row is needed to identify the root folder; the cursor is closed
					// before throwing so it does not leak.
					if((cursor == null) || (cursor.getCount() != 1))
					{
						if(cursor != null)
							cursor.close();
						throw new MissingFolderException();
					}

					cursor.moveToNext();
					folderId = cursor.getLong(0);
					cursor.close();

					hasFolders = true;
					// The URI is set only after the probe fully succeeds, so any failure above
					// leaves it null and triggers the fallback below.
					bookmarksUri = browserUri;
				}
				catch(final IllegalArgumentException e)
				{
					// Ignored
				}
				catch(final MissingFolderException e)
				{
					// Ignored
				}
				catch(final UnsupportedOperationException e)
				{
					// Ignored
				}
			}

			if(bookmarksUri == null)
			{
				try
				{
					bookmarksUri = XbelBookmarkHandler.getBookmarksUri();
				}
				catch(final UriLookupException e)
				{
					// Ignored
				}
			}
		}

		this.hasFolders = hasFolders;
		this.bookmarksUri = bookmarksUri;
		this.folderId = folderId;
	}

	/**
	 * Reads the static BOOKMARKS_URI field by reflection and maps both reflection failures to
	 * UriLookupException.
	 */
	private static Uri getBookmarksUri() throws UriLookupException
	{
		try
		{
			return (Uri) Browser.class.getDeclaredField("BOOKMARKS_URI").get(null);
		}
		catch(final IllegalAccessException e)
		{
			throw new UriLookupException();
		}
		catch(final NoSuchFieldException e)
		{
			throw new UriLookupException();
		}
	}

	/**
	 * Rebuilds the bookmarks from an XBEL stream. folders holds the current element path, so
	 * endsWith matches nested paths such as bookmark/title at any depth. folderIds holds provider
	 * ids of enclosing folders, with the root at the bottom. Text under a bookmark or folder path
	 * fills the object created at that element's start tag.
	 */
	@Override
	public void readFrom(final InputStream in, final Utils.Listener listener, final Context context)
			throws IOException, XmlPullParserException
	{
		// Columns are read once, so a thumbnail is stored only where the provider has that column.
		final Set<String> columns = Utils.getColumnNames(this.bookmarksUri, this.resolver);
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");

		boolean foundRoot = false;
		BookmarkEntry bookmark = null;
		FolderInfo folder = null;
		final Utils.PathStack folders = new Utils.PathStack();
		final Utils.PathStack folderIds = new Utils.PathStack();
		int tag;

		final String[] XBEL_ROOT = new String[] {
				"xbel"
		};
		final String[] BOOKMARK_TAG = new String[] {
				"bookmark"
		};
		final String[] BOOKMARK_TITLE_PATH = new String[] {
				"bookmark", "title"
		};
		final String[] BOOKMARK_FAVICON_PATH = new String[] {
				"bookmark", "info", "metadata", "favicon"
		};
		final String[] BOOKMARK_THUMBNAIL_PATH = new String[] {
				"bookmark", "info", "metadata", "thumbnail"
		};
		final String[] FOLDER_TAG = new String[] {
				"folder"
		};
		final String[] FOLDER_NAME_PATH = new String[] {
				"folder", "title"
		};

		while((tag = parser.next()) != XmlPullParser.END_DOCUMENT)
			switch(tag)
			{
				case XmlPullParser.START_TAG:
				{
					folders.push(parser.getName());

					if(folders.startsWith(XBEL_ROOT))
					{
						foundRoot = true;

						// Existing bookmarks are cleared only once the root matches, so a file
						// without an xbel root leaves them untouched. With folders the null
						// selection removes every row under the URI; the flat schema removes only
						// rows with bookmark = 1.
						this.resolver.delete(this.bookmarksUri, (this.hasFolders) ? null : "bookmark = 1", null);

						final String countString = parser.getAttributeValue(null, "count");
						// The count attribute sets the progress total, or -1 when absent; a
						// non-numeric value makes parseInt throw.
						listener.onProgress((countString != null) ? Integer.parseInt(countString) : -1);

						if(this.hasFolders)
							folderIds.add(Long.toString(this.folderId));
					}
					else if(folders.endsWith(BOOKMARK_TAG))
					{
						// Progress advances once per bookmark start tag, matching the per-bookmark
						// count in the export.
						listener.onDone();

						bookmark = new BookmarkEntry();
						bookmark.url = parser.getAttributeValue(null, "href");
						bookmark.added = Utils.parseDate(parser.getAttributeValue(null, "added"));
					}
					else if(folders.endsWith(FOLDER_TAG) && this.hasFolders)
					{
						folder = new FolderInfo();
						folder.added = Utils.parseDate(parser.getAttributeValue(null, "added"));
					}

					break;
				}

				case XmlPullParser.TEXT:
				{
					if(folders.endsWith(BOOKMARK_TITLE_PATH))
						bookmark.title = parser.getText();
					else if(folders.endsWith(BOOKMARK_FAVICON_PATH))
						bookmark.favicon = Base64Codec.decode(parser.getText(), 2);
					else if(folders.endsWith(BOOKMARK_THUMBNAIL_PATH))
						bookmark.thumbnail = Base64Codec.decode(parser.getText(), 2);
					else if(folders.endsWith(FOLDER_NAME_PATH) && this.hasFolders)
					{
						// A folder row is inserted as soon as its title text arrives, because its
						// new id (the last segment of the returned URI) must be on folderIds
						// before any child bookmark uses it as parent.
						final String folderName = parser.getText();
						final ContentValues values = new ContentValues();
						values.put("parent", folderIds.lastElement());
						values.put("folder", 1);
						values.put("title", folderName);
						values.put("created", folder.added);
						final Uri uri = this.resolver.insert(this.bookmarksUri, values);
						folderIds.push(uri.getLastPathSegment());
					}

					break;
				}

				case XmlPullParser.END_TAG:
				{
					// The bookmark row is inserted at its end tag, after title, favicon and
					// thumbnail have been collected.
					if(folders.endsWith(BOOKMARK_TAG))
					{
						final ContentValues values = new ContentValues();

						if(this.hasFolders)
						{
							values.put("parent", folderIds.lastElement());
							values.put("folder", 0);
						}
						else
							values.put("bookmark", 1);

						values.put("url", bookmark.url);
						values.put("title", bookmark.title);
						values.put((this.hasFolders) ? "created" : "date", bookmark.added);
						values.put("favicon", bookmark.favicon);

						if(columns.contains("thumbnail"))
							values.put("thumbnail", bookmark.thumbnail);

						this.resolver.insert(this.bookmarksUri, values);
						bookmark = null;
					}
					else if(folders.endsWith(FOLDER_TAG) && this.hasFolders)
					{
						folderIds.pop();
						folder = null;
					}

					// Every end tag pops the path, keeping it in step with the start tags.
					folders.pop();
					break;
				}

				default:
					break;
			}

		if(!foundRoot)
			throw new IOException("Not an XBEL file.");
	}

	/**
	 * Writes the XML header, a count of bookmarks that have a URL for progress, then the bookmark
	 * tree; in folder mode the count covers the whole table.
	 */
	@Override
	public void writeTo(final OutputStream out, final Utils.Listener listener, final Context context)
			throws IOException
	{
		final XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.docdecl(" xbel PUBLIC \"+//IDN python.org//DTD XML Bookmark Exchange Language 1.0//EN//XML\" "
				+ "\"http://www.python.org/topics/xml/dtds/xbel-1.0.dtd\"");
		// The prefix binds the namespace used by the favicon and thumbnail elements written in
		// writeBookmarks.
		serializer.setPrefix("tb", "http://www.vendor.example/ns/app/bookmarks");
		serializer.startTag(null, "xbel");

		final Cursor cursor = this.resolver.query(this.bookmarksUri, new String[0], ((this.hasFolders) ? "folder = 0"
				: "bookmark = 1") + " AND url IS NOT NULL", null, null);

		final int total = cursor.getCount();
		serializer.attribute(null, "count", Integer.toString(total));
		listener.onProgress(total);
		cursor.close();

		this.writeBookmarks(serializer, this.folderId, listener, this.resolver);

		serializer.endTag(null, "xbel");
		serializer.endDocument();
	}

	/**
	 * Writes the children of one folder, recursing into subfolders while each level keeps its own
	 * cursor open. For example, root 1 holding folder 5 with bookmark A: the query parent = 1
	 * yields folder 5, which writes a folder with its title, then recurses with parent = 5 to
	 * write A as a bookmark, then closes the folder. In flat mode the selection ignores the parent
	 * id.
	 */
	private void writeBookmarks(final XmlSerializer serializer, final Long parentFolderId, final Utils.Listener listener,
			final ContentResolver resolver) throws IOException
	{
		final Set<String> columns = Utils.getColumnNames(this.bookmarksUri, resolver);
		final List<String> projectionList = new ArrayList<String>();
		projectionList.add("url");
		projectionList.add("title");
		projectionList.add((this.hasFolders) ? "created" : "date");
		projectionList.add("favicon");

		if(columns.contains("thumbnail"))
			projectionList.add("thumbnail");

		if(this.hasFolders)
		{
			projectionList.add("_id");
			projectionList.add("folder");
		}

		final Cursor cursor = resolver.query(this.bookmarksUri, projectionList.toArray(new String[projectionList
				.size()]), (this.hasFolders) ? "parent = " + parentFolderId : "bookmark = 1", null, null);
		try
		{
		final int urlIndex = cursor.getColumnIndexOrThrow("url");
		final int titleIndex = cursor.getColumnIndexOrThrow("title");
		final int timeIndex = cursor.getColumnIndexOrThrow((this.hasFolders) ? "created" : "date");
		final int faviconIndex = cursor.getColumnIndexOrThrow("favicon");
		// -1 when the provider has no thumbnail column, which skips thumbnails below.
		final int thumbnailIndex = cursor.getColumnIndex("thumbnail");
		final int idIndex = (this.hasFolders) ? cursor.getColumnIndexOrThrow("_id") : -1;
		final int folderIndex = (this.hasFolders) ? cursor.getColumnIndexOrThrow("folder") : -1;
		boolean folder;

		while(cursor.moveToNext())
		{
			folder = this.hasFolders && (cursor.getInt(folderIndex) != 0);
			final String url = cursor.getString(urlIndex);
			final String title = cursor.getString(titleIndex);
			// A null time leaves out the added attribute.
			final Long created = (cursor.isNull(timeIndex)) ? null : cursor.getLong(timeIndex);

			if(folder)
			{
				serializer.startTag(null, "folder");

				if(created != null)
					serializer.attribute(null, "added", Utils.formatDate(created.longValue()));

				serializer.startTag(null, "title");
				serializer.text(title);
				serializer.endTag(null, "title");
				this.writeBookmarks(serializer, cursor.getLong(idIndex), listener, resolver);
				serializer.endTag(null, "folder");
			}
			else if(url != null)
			{
				listener.onDone();
				final byte[] favicon = cursor.getBlob(faviconIndex);
				final byte[] thumbnail = (thumbnailIndex != -1) ? cursor.getBlob(thumbnailIndex) : null;

				serializer.startTag(null, "bookmark");
				serializer.attribute(null, "href", url);

				if(created != null)
					serializer.attribute(null, "added", Utils.formatDate(created.longValue()));

				serializer.startTag(null, "title");
				serializer.text(title);
				serializer.endTag(null, "title");

				// The info and metadata wrapper is written only when at least one image exists.
				if((favicon != null) || (thumbnail != null))
				{
					serializer.startTag(null, "info");
					serializer.startTag(null, "metadata");
					serializer.attribute(null, "owner", "http://www.vendor.example");

					if(favicon != null)
					{
						serializer.startTag("http://www.vendor.example/ns/app/bookmarks", "favicon");
						serializer.text(Base64Codec.encode(favicon, 2));
						serializer.endTag("http://www.vendor.example/ns/app/bookmarks", "favicon");
					}

					if(thumbnail != null)
					{
						serializer.startTag("http://www.vendor.example/ns/app/bookmarks", "thumbnail");
						serializer.text(Base64Codec.encode(thumbnail, 2));
						serializer.endTag("http://www.vendor.example/ns/app/bookmarks", "thumbnail");
					}

					serializer.endTag(null, "metadata");
					serializer.endTag(null, "info");
				}

				serializer.endTag(null, "bookmark");
			}
		}

		}
		finally
		{
			// Closing in finally releases this level's cursor even if the serializer throws
			// mid-tree.
			cursor.close();
		}
	}

	/**
	 * Holds the added time of the folder being parsed until its title text triggers the insert.
	 */
	static final class FolderInfo
	{
		public Long added;

		private FolderInfo()
		{
		}
	}

	/**
	 * Collects one bookmark's fields between its start and end tags during import.
	 */
	static final class BookmarkEntry
	{
		public String url;
		public String title;
		public Long added;
		public byte[] favicon;
		public byte[] thumbnail;

		private BookmarkEntry()
		{
		}
	}
}
