/*
 * Maps the backup archives in the backup folder to parsed entries, and reads and writes the
 * .properties descriptor stored beside each archive. A file name is made of a base name, '-', a
 * 15-character timestamp and a suffix that depends on the codec. ArchiveEntry builds and parses
 * these names, and the Codec subclasses supply the suffixes and shell command names for each
 * Compression. loadArchiveCache lists the folder once and keeps a map from base name to
 * timestamp-sorted entries until cacheValid is cleared, while descriptorCache holds the
 * descriptors already loaded for each entry. All paths resolve against backupFolder, so
 * setBackupFolder has to run first.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A set of utilities that manages archive files and their embedded properties
 * in the backup folder.
 */
public final class ArchiveCache
{
	/**
	 * Files produced for an app backup whose details go into the descriptor. apk carries the APK's
	 * md5 in its label, the sdcard/internal location in enabled and the forward-locked flag in
	 * selected. odexMd5 is null when there is no odex file.
	 */
	public static final class ArchiveFiles
	{
		final ListMenu apk;
		final Compression apkCodec;
		final String odexMd5;
		final Compression odexCodec;
		
		public ArchiveFiles(ListMenu apk, Compression apkCodec, String odexMd5, Compression odexCodec)
		{
			this.apk = apk;
			this.apkCodec = apkCodec;
			this.odexMd5 = odexMd5;
			this.odexCodec = odexCodec;
		}
	}
	
	/**
	 * MD5 and codec of a stored APK or odex file, as read back from a descriptor by readApkInfo
	 * and readOdexInfo.
	 */
	public static final class ApkInfo
	{
		public final String md5;
		public final Compression codec;
		
		public ApkInfo(String md5, Compression codec)
		{
			this.md5 = md5;
			this.codec = codec;
		}
	}
	
	/**
	 * Every lookup that probes all codecs tries them in this declaration order and keeps the first
	 * match.
	 */
	public enum Compression { NONE, LZO, GZIP, BZIP2 }
	
	
	/**
	 * One archive in the backup folder, identified by base name and timestamp. The codec only
	 * chooses the file suffix and is ignored by equals and hashCode.
	 */
	public static final class ArchiveEntry
	{
		/**
		 * Follows ArchiveCache's assertion status and gates the suffix check in getPropertiesFile.
		 */
		private static boolean assertionsDisabled = !ArchiveCache.class.desiredAssertionStatus();
		public final String baseName;
		public final long timestamp;
		public final Compression codec;
		/**
		 * Full file name, held softly so the garbage collector may drop it. getFile rebuilds it
		 * when that happens.
		 */
		private SoftReference<String> nameCache;
		
		public ArchiveEntry(String baseName, long timestamp, Compression codec)
		{
			this.baseName = baseName;
			this.timestamp = timestamp;
			this.codec = codec;
			nameCache = new SoftReference(buildName(baseName, timestamp, codec));
		}

		/**
		 * Parses a name already accepted by backupCodecOf. Each codec's .tar and .xml suffixes
		 * have the same length, so the false variant measures both. For
		 * "pkg-AAAAAAAA-BBBBBB.tar.gz" (length 26, suffix length 7), baseName is the first 26 - 23
		 * = 3 characters, "pkg". The timestamp is the 15 characters that start at index 4.
		 */
		private ArchiveEntry(String name, Compression forcedCodec)
		{
			Codec codec2 = (Codec)codecs.get(forcedCodec);
			int i = name.length();
			int j = codec2.getArchiveSuffix(false).length();
			baseName = new String(name.substring(0, i - (j + 16)).toCharArray());
			int k = baseName.length();
			// parseDate yields null for a bad date (unboxing throws); parseName turns that into null.
			timestamp = Utils.parseDate(name.substring(k + 1, k + 1 + 15));
			codec = forcedCodec;
			// Keeps the listed name rather than rebuilding it, so getFile resolves exactly the
			// file that was found on disk.
			nameCache = new SoftReference(new String(name.toCharArray()));
		}

		public static boolean isOdex(String name)
		{
			return odexCodecOf(name) != null;
		}

		/**
		 * Inverse of the parsing constructor: base name, '-', Utils.formatDate(timestamp), then
		 * the codec's archive suffix. The .xml form is used when
		 * VirtualBackupItem.isXmlPackage(baseName) holds.
		 */
		private static String buildName(String baseName, long timestamp, Compression codec)
		{
			String s = baseName;
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder = stringbuilder.append(s).append("-");
			s = Utils.formatDate(timestamp);
			stringbuilder = stringbuilder.append(s);
			s = ((Codec)codecs.get(codec)).getArchiveSuffix(VirtualBackupItem.isXmlPackage(baseName));
			s = stringbuilder.append(s).toString();
			return s;
		}

		/**
		 * Builds backupFolder/<baseName>-<md5><apk suffix>, for example "pkg-<md5>.apk.gz" for
		 * GZIP. The path depends on the md5 and not on a timestamp, so archives whose descriptors
		 * hold the same md5 resolve to the same file.
		 */
		public static StorageFile getApkFileFor(String baseName, String md5, Compression codec)
		{
			StorageFile storagefile = getBackupFolder();
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder = stringbuilder.append(baseName).append("-").append(md5);
			String s = ((Codec)codecs.get(codec)).getApkSuffix();
			s = stringbuilder.append(s).toString();
			return storagefile.resolveChild(s);
		}

		/**
		 * Returns null quietly for names that aren't archives, such as .properties or .apk files.
		 * It also returns null, with a log line, when the timestamp part fails to parse.
		 */
		public static ArchiveEntry parseName(String s)
		{
			Compression compression = backupCodecOf(s);
			if(compression != null)
			{
				try
				{
					return new ArchiveEntry(s, compression);
				}
				catch(NumberFormatException | NullPointerException numberformatexception)
				{
					Log.e(ArchiveCache.tag, "Ignoring corrupted backup file name: " + s);
					return null;
				}
			}
			return null;
		}

		/**
		 * Probes the backup folder for the APK with this md5 under each codec in enum order.
		 * Returns the first readable one, or null if none is readable.
		 */
		public static Compression findApkCodec(AppEntry appentry, String md5)
		{
			for(Compression compression : Compression.values())
			{
				if(getApkFileFor(appentry.packageName, md5, compression).isReadable())
					return compression;
			}
			return null;
		}

		/**
		 * Same probe as findApkCodec, for the odex file.
		 */
		public static Compression findOdexCodec(AppEntry appentry, String md5)
		{
			for(Compression compression : Compression.values())
			{
				if(getOdexFileFor(appentry.packageName, md5, compression).isReadable())
					return compression;
			}
			return null;
		}

		/**
		 * Tries each codec's .tar suffix and then its .xml suffix. A suffix match that fails the
		 * dash checks doesn't end the search, and null means nothing fitted.
		 */
		public static Compression backupCodecOf(String name)
		{
			Compression[] compression1 = Compression.values();
			for(Compression compression3 : compression1)
			{
				Codec codec1 = (Codec)codecs.get(compression3);
				boolean aflag[] = {false, true};
				for(int k = 0; k < 2; k++)
				{
					String s1 = codec1.getArchiveSuffix(aflag[k]);
					if(name.endsWith(s1))
					{
						// A '-' must precede the 15-character timestamp and another one sits inside it
						int suffixStart = name.length() - s1.length();
						int l = suffixStart - 16;
						// l > 0 requires at least one base-name character. The inner dash 7
						// characters before the suffix splits the timestamp into 8 characters,
						// '-', 6 characters, as in "pkg-AAAAAAAA-BBBBBB.tar".
						if(l > 0 && name.charAt(l) == '-' && name.charAt(suffixStart - 7) == '-')
							return compression3;
					}
				}
			}
			return null;
		}

		/**
		 * Odex counterpart of getApkFileFor: backupFolder/<baseName>-<md5><odex suffix>.
		 */
		public static StorageFile getOdexFileFor(String baseName, String md5, Compression codec)
		{
			StorageFile storagefile1 = getBackupFolder();
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder = stringbuilder.append(baseName).append("-").append(md5);
			String s = ((Codec)codecs.get(codec)).getOdexSuffix();
			s = stringbuilder.append(s).toString();
			StorageFile storagefile = storagefile1.resolveChild(s);
			return storagefile;
		}

		/**
		 * Returns the codec whose APK suffix ends the name, or null. No APK suffix is a tail of
		 * another (".apk" against ".apk.gz"), so at most one codec can match.
		 */
		public static Compression apkCodecOf(String name)
		{
			Compression compression = null;
			Compression[] compression1 = Compression.values();
			int i = compression1.length;
			int j = 0;
			do
			{
				if(j >= i)
					break;
				Compression compression2 = compression1[j];
				String s = ((Codec)codecs.get(compression2)).getApkSuffix();
				if(name.endsWith(s))
				{
					compression = compression2;
					break;
				}
				j++;
			} while(true);
			return compression;
		}

		/**
		 * Odex counterpart of apkCodecOf, matching the .odex suffixes.
		 */
		public static Compression odexCodecOf(String name)
		{
			Compression compression = null;
			Compression[] compression1 = Compression.values();
			int i = compression1.length;
			int j = 0;
			do
			{
				if(j >= i)
					break;
				Compression compression2 = compression1[j];
				String s = ((Codec)codecs.get(compression2)).getOdexSuffix();
				if(name.endsWith(s))
				{
					compression = compression2;
					break;
				}
				j++;
			} while(true);
			return compression;
		}

		public static boolean isApk(String name)
		{
			return apkCodecOf(name) != null;
		}

		/**
		 * Entries with the same base name and timestamp are equal whatever their codec. An entry
		 * parsed from disk therefore finds a descriptor cached under an entry built in code.
		 */
		@Override
		public final boolean equals(Object obj)
		{
			if(!(obj instanceof ArchiveEntry))
			{
				return false;
			}
			ArchiveEntry archiveentry = (ArchiveEntry)obj;
			return archiveentry.baseName.equals(baseName) && archiveentry.timestamp == timestamp;
		}

		/**
		 * Adds the base name hash to the low 32 bits of the timestamp, using only the fields
		 * equals compares.
		 */
		@Override
		public final int hashCode()
		{
			String s = baseName;
			int i = s.hashCode();
			long l = timestamp;
			return i + (int)l;
		}

		/**
		 * Resolves the archive name, rebuilt if the soft reference was cleared. With the flag true
		 * it resolves against the restore data directory, otherwise against the backup folder.
		 */
		public final StorageFile getFile(boolean isReadOnly)
		{
			String s2 = nameCache.get();
			if(s2 == null)
			{
				s2 = buildName(baseName, timestamp, codec);
				nameCache = new SoftReference(s2);
			}
			StorageFile storagefile;
			if(isReadOnly)
				storagefile = new RawFile(RestoreUtils.dataRestoreDir());
			else
				storagefile = getBackupFolder();
			return storagefile.resolveChild(s2);
		}

		/**
		 * True when the descriptor sets is_protected to "1". pruneArchives never deletes a
		 * protected entry.
		 */
		public final boolean isProtected()
		{
			PropertyCache propertycache = getDescriptor(this);
			if(propertycache != null && "1".equals(propertycache.getValue("is_protected")))
			{
				return true;
			}
			// Without the "is_protected" flag, any entry whose file can't be written still counts
			// as protected.
			return !getFile(false).canWriteFile();
		}

		/**
		 * Descriptor path beside the archive: the archive suffix is replaced by ".properties". For
		 * example "pkg-AAAAAAAA-BBBBBB.tar.gz" becomes "pkg-AAAAAAAA-BBBBBB.properties", in the
		 * same folder that getFile picks.
		 */
		public final StorageFile getPropertiesFile(boolean is_read_only)
		{
			StorageFile storagefile = getFile(is_read_only);
			String s = storagefile.getName();
			// Guards the substring below, which assumes the name ends in the suffix that this
			// entry's codec and base name select.
			if(!assertionsDisabled && !s.endsWith(((Codec)codecs.get(codec)).getArchiveSuffix(VirtualBackupItem.isXmlPackage(baseName))))
			{
				throw new AssertionError();
			}
			String s5 = ((Codec)codecs.get(codec)).getArchiveSuffix(VirtualBackupItem.isXmlPackage(baseName));
			String s1 = s.substring(0, s.length() - s5.length()) + ".properties";
			return storagefile.getParent().resolveChild(s1);
		}
	}

	/**
	 * Naming and tooling for one compression: suffixes for APK, archive (flag true selects the
	 * .xml form) and odex files, plus the shell commands that compress and decompress.
	 */
	public static abstract class Codec
	{

		public abstract String getApkSuffix();

		public abstract String getArchiveSuffix(boolean flag);

		public abstract String getOdexSuffix();

		public abstract String getCompressCommand();

		public abstract String getDecompressCommand();
	}

	/**
	 * Uncompressed files: cat passes the data through unchanged in both directions.
	 */
	public static final class NoCompressionCodec extends Codec
	{

		@Override
		public final String getApkSuffix()
		{
			return ".apk";
		}

		@Override
		public final String getArchiveSuffix(boolean isSpecial)
		{
			if(isSpecial)
				return ".xml";
			else
				return ".tar";
		}

		@Override
		public final String getCompressCommand()
		{
			return "cat";
		}

		@Override
		public final String getDecompressCommand()
		{
			return "cat";
		}

		@Override
		public final String getOdexSuffix()
		{
			return ".odex";
		}
	}

	/**
	 * lzop files; decompression runs the unlzop command.
	 */
	public static final class LzopCodec extends Codec
	{

		@Override
		public final String getApkSuffix()
		{
			return ".apk.lzop";
		}

		@Override
		public final String getArchiveSuffix(boolean isSpecial)
		{
			if(isSpecial)
				return ".xml.lzop";
			else
				return ".tar.lzop";
		}

		@Override
		public final String getCompressCommand()
		{
			return "lzop";
		}

		@Override
		public final String getDecompressCommand()
		{
			return "unlzop";
		}

		@Override
		public final String getOdexSuffix()
		{
			return ".odex.lzop";
		}
	}

	/**
	 * gzip/gunzip, with .gz suffixes.
	 */
	public static final class GzipCodec extends Codec
	{

		@Override
		public final String getApkSuffix()
		{
			return ".apk.gz";
		}

		@Override
		public final String getArchiveSuffix(boolean isSpecial)
		{
			if(isSpecial)
				return ".xml.gz";
			else
				return ".tar.gz";
		}

		@Override
		public final String getCompressCommand()
		{
			return "gzip";
		}

		@Override
		public final String getDecompressCommand()
		{
			return "gunzip";
		}

		@Override
		public final String getOdexSuffix()
		{
			return ".odex.gz";
		}
	}

	/**
	 * bzip2/bunzip2, with .bz2 suffixes.
	 */
	public static final class Bzip2Codec extends Codec {

		@Override
		public final String getApkSuffix() {
			return ".apk.bz2";
		}

		@Override
		public final String getArchiveSuffix(boolean isSpecial) {
			if (isSpecial) 
				return ".xml.bz2";
			else 
				return ".tar.bz2";
		}

		@Override
		public final String getCompressCommand() {
			return "bzip2";
		}

		@Override
		public final String getDecompressCommand() {
			return "bunzip2";
		}

		@Override
		public final String getOdexSuffix() {
			return ".odex.bz2";
		}
	}

	private static final String tag = ArchiveCache.class.getName();
	/**
	 * Chosen on the first call to getInstallApkFile and reused after that.
	 */
	private static File cacheDir = null;
	/**
	 * Maps Compression to Codec, with one instance per enum value filled in by the static
	 * initializer. Lookups cast the raw values to Codec.
	 */
	public static final HashMap codecs;
	/**
	 * Maps base name to a TreeMap from timestamp to ArchiveEntry. Built by loadArchiveCache and
	 * meaningful only while cacheValid is true.
	 */
	private static HashMap archiveCache;
	/**
	 * Folder that every archive, descriptor, APK and odex path resolves against.
	 */
	private static StorageFile backupFolder;
	/**
	 * Descriptors loaded from the backup folder, keyed by entry, which means by base name and
	 * timestamp.
	 */
	private static final HashMap<ArchiveEntry, PropertyCache> descriptorCache;
	/**
	 * False makes loadArchiveCache rescan the folder and turns the add and remove methods into
	 * no-ops.
	 */
	private static boolean cacheValid;
	private static boolean assertionsDisabled;

	/**
	 * This method cleans up orphan odex and apk entries and deletes them.
	 * 
	 * Orphan means that the odex or apk entry exists in the backup folder
	 * without any archive entry having a reference to it.
	 */
	private static void cleanupStaleArchives(AppEntry appentry)
	{
		// Names of the APK and odex files still referenced by a remaining archive. An entry
		// without a descriptor file adds none; a descriptor that fails to read stops the cleanup.
		HashSet hashset = new HashSet();
		String s = appentry.packageName;
		// getArchives reads the cache, so an entry already taken out by removeArchiveFromCache no
		// longer counts as a reference.
		for(ArchiveEntry archiveentry : getArchives(s).values())
		{
			PropertyCache propertycache;
			try
			{
				propertycache = loadDescriptor(archiveentry, false);
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				return;
			}
			if(propertycache == null)
			{
				continue;
			}
			StorageFile storagefile = getApkFile(s, propertycache);
			if(storagefile != null)
			{
				hashset.add(storagefile.getName());
			}
			storagefile = getOdexFile(s, propertycache);
			if(storagefile != null)
			{
				hashset.add(storagefile.getName());
			}
		}
		// A candidate must start with "<package>-" and carry an APK or odex suffix, so archives
		// and descriptors are never deleted here.
		String s5 = s + "-";
		for(String s1 : backupFolder.list())
		{
			if(s1.startsWith(s5) && (ArchiveEntry.isApk(s1) || ArchiveEntry.isOdex(s1)) && !hashset.contains(s1))
			{
				StorageFile storagefile1 = backupFolder.resolveChild(s1);
				storagefile1.delete2();
				// Only local files go to MediaScanQueue, which takes a java.io.File.
				if(storagefile1.isLocalFile())
				{
					MediaScanQueue.deleteFile(storagefile1.toFile());
				}
			}
		}
	}

	/**
	 * Deletes the app's oldest unprotected archives until at most i unprotected ones remain, and
	 * returns the number deleted. Example: 5 archives, i = 2, one protected gives 4 unprotected
	 * and j = 2. The two oldest unprotected archives go and 3 remain.
	 */
	public static int pruneArchives(AppEntry appentry, int i)
	{
		String s = appentry.packageName;
		SortedMap sortedmap = (SortedMap)loadArchiveCache().get(s);
		if(sortedmap == null)
			sortedmap = new TreeMap();
		// Nothing is deleted while the total, protected archives included, is at or under the
		// limit.
		if(sortedmap.size() <= i)
			return 0;
		// Candidates are collected first because deleteArchive removes entries from this same
		// cached map. Deleting inside the loop would change the map while its key set is being
		// iterated.
		ArrayList arraylist = new ArrayList();
		Set<Long> keySet = sortedmap.keySet();
		Iterator<Long> it = keySet.iterator();
		while(it.hasNext())
		{
			// The TreeMap yields keys in ascending timestamp order, so the list runs oldest first.
			long l = it.next().longValue();
			ArchiveEntry archiveentry = (ArchiveEntry)sortedmap.get(Long.valueOf(l));
			if(!archiveentry.isProtected())
				arraylist.add(archiveentry);
		}
		// Math.max keeps j at 0 when protected archives leave fewer than i candidates.
		int j = Math.max(0, arraylist.size() - i);
		for(int k = 0; k < j; k++)
		{
			deleteArchive(appentry, (ArchiveEntry)arraylist.get(k));
		}
		return j;
	}

	/**
	 * Returns the file at which to store a temporary APK copy for installation.
	 */
	public static File getInstallApkFile(boolean useExternalCache, Context context)
	{
		// Picked on the first call only; later calls reuse cacheDir whatever useExternalCache
		// says. Order of choice: the external cache dir (flag set, API 8 or later, and available),
		// else StoragePaths.localTmpRoot on Lollipop or later if it is a directory, else the app's
		// files dir.
		if(cacheDir == null)
		{
			File file = AppContext.appContext.getFilesDir();
			if(useExternalCache && AppEntry.isApiAtLeast(8) && DeviceHelper.getExternalCacheDir() != null)
			{
				file = DeviceHelper.getExternalCacheDir();
			} else
			if(AppEntry.isLollipopOrLater())
			{
				File file2 = new File(StoragePaths.localTmpRoot);
				if(file2.isDirectory())
					file = file2;
			}
			cacheDir = file;
		}
		File file3 = cacheDir;
		boolean assertionsDisabled = ArchiveCache.assertionsDisabled;
		// Checks that the chosen directory exists; the returned file itself is not created.
		if(!assertionsDisabled && !file3.isDirectory())
		{
			throw new AssertionError();
		}
		String s1 = AppContext.packageName;
		// The name comes from AppContext.packageName: "<package>-install.apk".
		File file4 = new File(file3, (new StringBuilder()).append(s1).append("-install.apk").toString());
		return file4;		
	}

	/**
	 * Fixed path install.odex in the given context's files directory; the file is not created.
	 */
	public static File getInstallOdexFile(Context context)
	{
		File file = context.getFilesDir();
		boolean flag = assertionsDisabled;
		if(!flag && !file.isDirectory())
		{
			throw new AssertionError();
		}
		File file1 = new File(file, "install.odex");
		return file1;
	}

	/**
	 * Rebuilds only when cacheValid is false, by listing backupFolder and grouping the parsed
	 * names; names that don't parse are skipped. Two names with the same base name and timestamp,
	 * such as .tar and .tar.gz, share one key, and the one listed later wins. With no backup
	 * folder the cache becomes an empty map that still counts as valid.
	 */
	private static HashMap loadArchiveCache()
	{
		boolean flag = cacheValid;
		if(!flag)
		{
			long l = System.currentTimeMillis();
			HashMap hashmap = new HashMap();
			if(backupFolder != null)	
			{
				StorageFile storagefile = backupFolder;
				String as1[] = storagefile.list();
				
				int i = 0;
				while(i < as1.length){
					
					String s = as1[i];
					i++;
					
					ArchiveEntry archiveentry = ArchiveEntry.parseName(s);
					if(archiveentry != null)
					{
						String s3 = archiveentry.baseName;
						long l3 = archiveentry.timestamp;
						TreeMap treemap1 = (TreeMap)hashmap.get(s3);
						if(treemap1 == null)
						{
							treemap1 = new TreeMap();
							hashmap.put(s3, treemap1);
						}
						Long long1 = Long.valueOf(l3);
						treemap1.put(long1, archiveentry);
					}
				}
			}
			archiveCache = hashmap;
			cacheValid = true;
			String s2 = tag;
			StringBuilder stringbuilder1 = new StringBuilder();
			stringbuilder1 = stringbuilder1.append("Fully reloaded archive list (");
			long l1 = System.currentTimeMillis();
			// Elapsed rebuild time in milliseconds, for the log line.
			l = l1 - l;
			stringbuilder1.append(l);
			String s4 = stringbuilder1.append(" ms)").toString();
			Log.i(s2, s4);
		}
		return archiveCache;		
	}



	/**
	 * Returns the live key set of the cached map. It reflects later adds and removes until a
	 * rebuild replaces the map.
	 */
	public static Set<String> getArchiveNames()
	{
		return loadArchiveCache().keySet();
	}

	/**
	 * Returns the cached map itself when the name is present, so callers see later cache changes.
	 * For an unknown name it returns a new empty map that is not stored.
	 */
	public static SortedMap<Long, ArchiveEntry> getArchives(String s)
	{
		HashMap hashmap = loadArchiveCache();
		Object obj = hashmap.get(s);
		if(obj == null)
		{
			obj = new TreeMap();
		}
		return ((SortedMap) (obj));
	}
	
	public static StorageFile getBackupFolder()
	{
		return backupFolder;
	}

	public static void setBackupFolder(StorageFile storagefile)
	{
		backupFolder = storagefile;
	}

	/**
	 * Yields null unless takePersistablePermission() reports true, when probing throws
	 * SecurityException, or when the folder cannot be created. A newly created local folder is
	 * queued for a media scan.
	 */
	public static StorageFile openBackupFolder(SharedPreferences sharedpreferences)
	{
		StorageFile storagefile = openBackupFolderUnchecked(sharedpreferences);
		if (!storagefile.takePersistablePermission())
		{
			Log.e(tag, "Failed to take permission on backups folder.");
			return null;
		}
		
		boolean flag;
		try
		{
			flag = storagefile.isDirectory2();
		}
		catch(SecurityException securityexception)
		{
			Log.e(tag, "Failed to probe the backups folder, even though we got the permission (firmware bug ?)");
			return null;
		}
		if(!flag)
		{
			if(!storagefile.makeDirectory())
			{
				Log.e(tag, "Failed to create the backups folder.");
				return null;
			}
			if(storagefile.isLocalFile())
			{
				MediaScanQueue.queueScan(storagefile.toFile());
			}
		}
		return storagefile;
	}

	/**
	 * Resolves the configured backup location with no permission or existence checks;
	 * openBackupFolder adds those.
	 */
	public static StorageFile openBackupFolderUnchecked(SharedPreferences sharedpreferences)
	{
		String s = PrefUtils.getBackupLocation(sharedpreferences);
		StorageFile storagefile = PackageLookup.resolve(s);
		return storagefile;
	}

	/**
	 * Cached read. Returns null both when the descriptor file is missing and when it fails to
	 * load, in which case the error is printed.
	 */
	public static PropertyCache getDescriptor(ArchiveEntry archiveentry)
	{
		try
		{
			return loadDescriptor(archiveentry, false);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			return null;
		}
	}

	/**
	 * Passes true to loadDescriptor, which reads the descriptor beside the archive in the restore
	 * data directory and neither reads nor fills descriptorCache.
	 */
	public static PropertyCache getDescriptorNoCache(ArchiveEntry archiveentry)
	{
		try
		{
			return loadDescriptor(archiveentry, true);
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolves the APK that the descriptor's app_apk_md5 and codec name. Returns null when the
	 * descriptor has no APK md5.
	 */
	public static StorageFile getApkFile(String s, PropertyCache propertycache)
	{
		ApkInfo apkinfo = readApkInfo(propertycache);
		if(apkinfo == null)
			return null;
		String s1 = apkinfo.md5;
		Compression codec1 = apkinfo.codec;
		StorageFile storagefile = ArchiveEntry.getApkFileFor(s, s1, codec1);
		return storagefile;
	}

	/**
	 * Loads the entry's descriptor through the cache and then works like the PropertyCache
	 * overload. Returns null when there is no descriptor.
	 */
	public static StorageFile getApkFile(String s, ArchiveEntry archiveentry)
	{
		PropertyCache propertycache = getDescriptor(archiveentry);
		if(propertycache == null)
			return null;
		ApkInfo apkinfo = readApkInfo(propertycache);
		if(apkinfo == null)
			return null;
		String s1 = apkinfo.md5;
		Compression codec1 = apkinfo.codec;
		StorageFile storagefile = ArchiveEntry.getApkFileFor(s, s1, codec1);
		return storagefile;
	}

	/**
	 * Resolves the odex file from app_odex_md5 and its codec. Returns null without an odex md5.
	 */
	public static StorageFile getOdexFile(String s, PropertyCache propertycache)
	{
		ApkInfo apkinfo = readOdexInfo(propertycache);
		if(apkinfo == null)
			return null;
		String s1 = apkinfo.md5;
		Compression codec1 = apkinfo.codec;
		StorageFile storagefile = ArchiveEntry.getOdexFileFor(s, s1, codec1);
		return storagefile;
	}

	/**
	 * Descriptor-loading variant of the odex lookup; null when the entry has no descriptor.
	 */
	public static StorageFile getOdexFile(String s, ArchiveEntry archiveentry)
	{
		PropertyCache propertycache = getDescriptor(archiveentry);
		if(propertycache == null)
			return null;
		ApkInfo apkinfo = readOdexInfo(propertycache);
		if(apkinfo == null)
			return null;
		String s1 = apkinfo.md5;
		Compression codec1 = apkinfo.codec;
		StorageFile storagefile = ArchiveEntry.getOdexFileFor(s, s1, codec1);
		return storagefile;
	}

	/**
	 * Returns null without app_apk_md5. A missing app_apk_codec defaults to LZO, and an unknown
	 * codec name makes Compression.valueOf throw IllegalArgumentException.
	 */
	public static ApkInfo readApkInfo(PropertyCache propertycache)
	{
		String s2 = propertycache.getValue("app_apk_md5");
		if(s2 == null)
		{
			return null;
		}
		String s = propertycache.getValue("app_apk_codec");
		Compression codec;
		if(s != null)
			codec = Compression.valueOf(s);
		else
			codec = Compression.LZO;
		return new ApkInfo(s2, codec);
	}

	/**
	 * Odex twin of readApkInfo, reading app_odex_md5 and app_odex_codec, with the same LZO
	 * default.
	 */
	private static ApkInfo readOdexInfo(PropertyCache propertycache)
	{
		String s2 = propertycache.getValue("app_odex_md5");
		if(s2 == null)
		{
			return null;
		}
		String s = propertycache.getValue("app_odex_codec");
		Compression codec;
		if(s != null)
			codec = Compression.valueOf(s);
		else
			codec = Compression.LZO;
		return new ApkInfo(s2, codec);
	}

	/**
	 * Full reset: the next lookup rescans the folder and every descriptor is read again.
	 */
	public static void clearCache()
	{
		cacheValid = false;
		descriptorCache.clear();
	}

	/**
	 * Forces a folder rescan but keeps the loaded descriptors.
	 */
	public static void invalidateCache()
	{
		cacheValid = false;
	}

	/**
	 * With the flag false, returns a cached descriptor if there is one; otherwise it reads the
	 * .properties file beside the archive in the backup folder and caches it. With the flag true,
	 * the cache is neither read nor written and the file comes from the restore data directory.
	 * Returns null when the file isn't readable.
	 */
	public static PropertyCache loadDescriptor(ArchiveEntry archiveentry, boolean isFromCache)
		throws IOException
	{
		if(!isFromCache)
		{
			PropertyCache propertycache = descriptorCache.get(archiveentry);
			if(propertycache != null)
			{
				return propertycache;
			}
		}
		
		StorageFile storagefile = archiveentry.getPropertiesFile(isFromCache);
		if(!storagefile.isReadable())
		{
			return null;
		}
		// Copies each loaded property into a PropertyCache bound to this entry.
		PropertyCache propertycache1 = new PropertyCache(archiveentry);
		try
		{
			for(Map.Entry<Object, Object> entry : PropertyCache.loadProperties(storagefile).entrySet())
			{
				String s = (String)entry.getKey();
				String s1 = (String)entry.getValue();
				propertycache1.putValue(s, s1);
			}
			if(!isFromCache)
			{
				descriptorCache.put(archiveentry, propertycache1);
			}
			return propertycache1;
		}
		catch(Throwable throwable)
		{
			// Any failure while loading, unchecked ones included, is rethrown as an IOException
			// carrying its text, and nothing is cached.
			throw new IOException(throwable.toString());
		}
	}

	/**
	 * Writes the properties with a header comment taken from a string resource. The stream is
	 * closed even when store fails.
	 */
	public static void storeProperties(Properties properties, OutputStream outputstream, Context context)
		throws IOException
	{
		try
		{
			properties.store(outputstream, context.getString(2131165213));
		}
		finally
		{
			outputstream.close();
		}
	}

	/**
	 * Drops the entry's cached descriptor in finally, so the next getDescriptor reads the file
	 * again whether or not the write succeeded.
	 */
	public static void writeDescriptor(ArchiveEntry archiveentry, StorageFile storagefile, Properties properties)
		throws IOException
	{
		try
		{
			Context context = AppContext.appContext;
			String s = "application/octet-stream";
			OutputStream outputstream = storagefile.openOutputStream2(s);
			storeProperties(properties, outputstream, context);
		}
		finally
		{
			descriptorCache.remove(archiveentry);
		}
	}

	/**
	 * Builds and writes the descriptor for a new archive. MainActivity.defaultProperties goes in
	 * first, then the app, icon, data-flag, APK/odex and market keys. map1 is added last, so its
	 * values override any earlier key. On a write error the partial file is deleted and
	 * CommandFailedException is thrown.
	 */
	public static StorageFile writeArchiveProperties(AppEntry appentry, ArchiveEntry archiveentry, AppEntry.BackupFiles backupfiles, ArchiveFiles archivefiles, Map<String, String> map, Map<String, String> map1, Context context)
		throws BackupOps.CommandFailedException
	{
		StorageFile storagefile = archiveentry.getPropertiesFile(false);
		Properties properties = new Properties();
		properties.putAll(MainActivity.defaultProperties);
		properties.put("generation", "1");
		properties.put("app_gui_label", appentry.label);
		Drawable drawable = appentry.getIconOrLoad(context);
		// Only bitmap icons are stored, as Base64-encoded PNG bytes under app_gui_icon. PNG is
		// lossless, so the quality argument 0 has no effect.
		if(drawable != null && drawable instanceof BitmapDrawable)
		{
			ByteArrayOutputStream zf = new ByteArrayOutputStream();
			((BitmapDrawable)drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 0, zf);
			properties.put("app_gui_icon", Base64Codec.encode(zf.toByteArray(), 2));
		}
		properties.put("has_dbdata", backupfiles.hasDatabases ? "1" : "0");
		properties.put("has_prefsdata", backupfiles.hasPrefs ? "1" : "0");
		properties.put("has_prefsdata_jpu", MainActivity.prefsJpu ? "1" : "0");
		// Version and system keys need package info and are left out without it.
		if(appentry.packageInfo != null)
		{
			properties.put("app_version_code", Integer.toString(appentry.packageInfo.versionCode));
			properties.put("app_label", appentry.name);

			properties.put("app_version_name", appentry.packageInfo.versionName != null ? appentry.packageInfo.versionName : "");
			properties.put("app_is_system", appentry.isSystemApp() ? "1" : "0");
		}
		// APK keys are written only when archive files exist. readApkInfo later turns app_apk_md5
		// and app_apk_codec back into a path.
		if(archivefiles != null)
		{
			properties.put("app_apk_md5", archivefiles.apk.label);
			properties.put("app_apk_codec", archivefiles.apkCodec.toString());
			properties.put("app_apk_location", archivefiles.apk.enabled ? "sdcard" : "internal");
			properties.put("app_is_forward_locked", archivefiles.apk.selected ? "1" : "0");
			if(appentry.isSystemApp())
			{
				properties.put("app_apk_name", archivefiles.apk.file.getName());
			}
			// Odex keys are present only with an odex md5, which lets readOdexInfo return null for
			// backups that have no odex file.
			if(archivefiles.odexMd5 != null)
			{
				properties.put("app_odex_md5", archivefiles.odexMd5);
				properties.put("app_odex_codec", archivefiles.odexCodec.toString());
			}
		}
		// A non-null map sets market to "1" and copies each key with a "market." prefix, so key id
		// becomes market.id.
		if(map != null)
		{
			properties.put("market", "1");
			for(String s : map.keySet())
			{
				properties.put("market." + s, map.get(s));
			}
		}
		properties.putAll(map1);
		try
		{
			OutputStream outputstream = storagefile.openOutputStream2("application/octet-stream");
			storeProperties(properties, outputstream, context);
			return storagefile;
		}
		catch(IOException ioexception)
		{
			storagefile.delete2();
			throw new BackupOps.CommandFailedException();
		}
	}

	/**
	 * Deletes the archive and its descriptor and updates the cache before cleanupStaleArchives
	 * runs. The removed entry then no longer counts as a reference, so its APK and odex files are
	 * deleted too unless another archive names them.
	 */
	public static void deleteArchive(AppEntry appentry, ArchiveEntry archiveentry)
	{
		StorageFile storagefile = archiveentry.getFile(false);
		storagefile.delete2();
		if(storagefile.isLocalFile())
		{
			MediaScanQueue.deleteFile(storagefile.toFile());
		}
		StorageFile storagefile1 = archiveentry.getPropertiesFile(false);
		storagefile1.delete2();
		if(storagefile1.isLocalFile())
		{
			MediaScanQueue.deleteFile(storagefile1.toFile());
		}
		removeArchiveFromCache(archiveentry);
		cleanupStaleArchives(appentry);
	}

	/**
	 * Adds the entry only while the cache is valid; otherwise the next rescan finds the file
	 * anyway. An entry with the same base name and timestamp replaces the older one.
	 */
	public static void addArchiveToCache(ArchiveEntry archiveentry)
	{
		if(!cacheValid)
		{
			return;
		}
		TreeMap treemap = (TreeMap)archiveCache.get(archiveentry.baseName);
		if(treemap == null)
		{
			treemap = new TreeMap();
			archiveCache.put(archiveentry.baseName, treemap);
		}
		treemap.put(Long.valueOf(archiveentry.timestamp), archiveentry);
		Log.i(tag, "Successfully added archive entry into cache !");
	}

	/**
	 * An entry missing from the cache means the cache no longer matches the folder, so both caches
	 * are dropped instead. A per-name map that becomes empty is removed so that getArchiveNames
	 * stops listing the name.
	 */
	public static void removeArchiveFromCache(ArchiveEntry archiveentry)
	{
		if(!cacheValid)
		{
			return;
		}
		Map map = (Map)archiveCache.get(archiveentry.baseName);
		Object removed = map != null ? map.remove(Long.valueOf(archiveentry.timestamp)) : null;
		if(removed == null)
		{
			cacheValid = false;
			descriptorCache.clear();
			Log.w(tag, "Failed to delete archive entry from cache => Marked cache as invalid !");
			return;
		}
		if(map.isEmpty())
		{
			archiveCache.remove(archiveentry.baseName);
		}
		Log.i(tag, "Successfully deleted archive entry from cache !");
	}
	
	static 
	{
		boolean flag;
		if(!ArchiveCache.class.desiredAssertionStatus())
			flag = true;
		else
			flag = false;
		assertionsDisabled = flag;
	
		// Registers one Codec per Compression value; every name built or parsed looks its suffix
		// up here.
		codecs = new HashMap();
		Object obj = new NoCompressionCodec();
		codecs.put(Compression.NONE, obj);
		obj = new LzopCodec();
		codecs.put(Compression.LZO, obj);
		obj = new GzipCodec();
		codecs.put(Compression.GZIP, obj);
		obj = new Bzip2Codec();
		codecs.put(Compression.BZIP2, obj);
		archiveCache = null;
		descriptorCache = new HashMap();
		cacheValid = false;
	}
}
