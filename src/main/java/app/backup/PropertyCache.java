package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches property values of one archive entry. Keys in softKeys are held through SoftReference, so
 * the garbage collector may drop them; they are then reloaded from the entry's properties file.
 */
public final class PropertyCache {
	private static final HashSet softKeys = new HashSet();
	/**
	 * Maps each key to one canonical String instance used for storing.
	 */
	private static final ConcurrentHashMap interned = new ConcurrentHashMap();
	static {
		softKeys.add("app_gui_icon");

		for(Iterator i = softKeys.iterator(); i.hasNext(); ) {
			final String string = (String) i.next();
			interned.put(string, string);
		}
	}

	private final ArchiveCache.ArchiveEntry source;

	public PropertyCache(final ArchiveCache.ArchiveEntry sourceNew) {
		this.source = sourceNew;
	}

	public static Properties loadProperties(final StorageFile file) throws IOException {
		final Properties properties = new Properties();
		final InputStream in = file.openInput();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// Only generation "1" is accepted; a missing or different value throws.
		if("1".equals(properties.getProperty("generation")) == false) {
			throw new IOException("Cannot handle this backup properties file.");
		}
		return properties;
	}

	public final HashMap values = new HashMap();

	public final String getValue(final String key) {
		// try to get the object from the cache
		final Object object = values.get(key);
		// A missing key and a stored null both return null here.
		if(object instanceof String) {
			// string values are fully cached
			return (String) object;
		} else if(object == null) {
			// null values are fully cached too
			return null;
		}
		// soft-cache data is soft-cached
		final String value = (String) ((Reference) object).get();
		if(value != null) {
			// value is still found in the soft-cache
			return value;
		}
		// value is not available, we need to load it
		try {
			// parse the file
			final StorageFile propertiesFile = this.source.getPropertiesFile(false);
			final Properties tmp = PropertyCache.loadProperties(propertiesFile);
			// soft-cache the loaded values
			for(final Iterator i = softKeys.iterator(); i.hasNext(); ) {
				final String key2 = (String) i.next();
				// A reload refreshes every soft key, not only the one asked for.
				this.values.put(key2, new SoftReference(tmp.getProperty(key2)));
			}
			// return result
			return tmp.getProperty(key);
		} catch (final IOException e) {
			// Load failures surface as unchecked exceptions to callers.
			throw new RuntimeException(e);
		}
	}

	public final void putValue(String key, final String value) {
		final String internedKey = (String) interned.get(key);
		if(internedKey == null) {
			interned.put(key, key);
		} else {
			key = internedKey;
		}
		// Null values for soft keys become a SoftReference to null and trigger a reload on the
		// next read.
		values.put(key, softKeys.contains(key) ? new SoftReference(value) : value);
	}
}
