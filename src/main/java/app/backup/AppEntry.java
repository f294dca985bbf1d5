/*
 * Models one app in a backup list. It can be installed, known only from its backups, or both. The
 * constructor and refreshPackageInfo read the package's install state from PackageManager, and
 * updateLabel then fills in the display label, version name and icon, taking them from the
 * installed package or from the newest backup's properties. The static compareBy methods are the
 * orderings sortEntries uses through BackupItemComparator, and most of them end in compareByName
 * to break ties. The static helpers answer platform-level questions such as SDK level and the
 * package's enabled setting, resolve APK and data paths, and measure sizes.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

public class AppEntry extends LabeledText {
   private static final String LOG_TAG = AppEntry.class.getName();
   /**
    * Null until computeSizes runs, and compareBySize then sorts the entry last.
    */
   public SizeInfo sizes;
   /**
    * Read only by compareByDataModified, where null sorts last.
    */
   public Long backupDate;
   public boolean installed;
   /**
    * Soft reference, so the garbage collector may clear the icon. getIconOrLoad reloads it when
    * that happens.
    */
   private SoftReference<Drawable> iconRef;
   /**
    * Null when the package is not installed or its enabled setting could not be read. Several
    * methods dereference it without a check, so they need an installed entry.
    */
   public PackageInfo packageInfo;
   public SoftReference<String> labelRef;
   public Integer cachedValue;
   /**
    * Reset by refreshPackageInfo and set again only at the end of updateLabel, so it is true only
    * once the label for the current package info is in place.
    */
   public boolean loaded;
   /**
    * True when the package's enabled setting is disabled or disabled-by-user.
    */
   public boolean frozen;
   /**
    * Fixed at construction and used only to rank system entries after the others in compareByName.
    */
   final boolean system;

   /**
    * Reads the package state right away, but the label stays unset until updateLabel is called.
    */
   public AppEntry(String packageName, boolean system, PackageManager packageManager) {
      super(packageName);
      this.system = system;
      this.refreshPackageInfo(packageManager);
   }

   /**
    * Newest install first, and entries without package info sort last because Long.MIN_VALUE is
    * below any real time. On SDK below 9 the data directory's modification time stands in for the
    * install time. Equal times fall through to the name order.
    */
   static int compareByInstallTime(AppEntry first, AppEntry second) {
      boolean hasInstallTime = AppContext.sdkVersion >= 9;

      long firstTime;
      if(first.packageInfo != null) {
         if(hasInstallTime) {
            firstTime = PlatformApi.PackageInfo_firstInstallTime(first.packageInfo);
         } else {
            // For a missing directory, File.lastModified returns 0, so that entry ranks as oldest
            // among the installed ones.
            firstTime = (new File(StoragePaths.dataPath + first.packageName)).lastModified();
         }
      } else {
         firstTime = Long.MIN_VALUE;
      }

      long secondTime;
      if(second.packageInfo != null) {
         if(hasInstallTime) {
            secondTime = PlatformApi.PackageInfo_firstInstallTime(second.packageInfo);
         } else {
            secondTime = (new File(StoragePaths.dataPath + second.packageName)).lastModified();
         }
      } else {
         secondTime = Long.MIN_VALUE;
      }

      // Subtracting the two times is avoided here, so Long.MIN_VALUE cannot overflow the result.
      if(firstTime != secondTime) {
         if(secondTime > firstTime) {
            return 1;
         }
         return -1;
      }

      return compareByName(first, second);
   }

   public static boolean isIcsOrLater() {
      return AppContext.sdkVersion >= 14;
   }

   /**
    * Three-level order. Entries that are installed or restorable come first, then non-system
    * before system, then a case-insensitive comparison of name.
    */
   static int compareByName(AppEntry first, AppEntry second) {
      boolean firstAvailable = first.packageInfo != null || first.isRestorable();
      boolean secondAvailable = second.packageInfo != null || second.isRestorable();

      if(firstAvailable == secondAvailable) {
         if(first.system == second.system) {
            return first.name.compareToIgnoreCase(second.name);
         }

         if(first.system) {
            return 1;
         }
         return -1;
      }

      if(firstAvailable) {
         return -1;
      }
      return 1;
   }

   public static boolean isHoneycombOrLater() {
      return AppContext.sdkVersion >= 11;
   }

   public static boolean isJellyBeanOrLater() {
      return AppContext.sdkVersion >= 16;
   }

   /**
    * True only on SDK 8 through 22 when external storage is not emulated.
    */
   public static boolean isMovableStorageApi() {
      return AppContext.sdkVersion >= 8 && !AppContext.isExternalStorageEmulated && AppContext.sdkVersion < 23;
   }

   public static boolean isExternalStorageRemovable() {
      // Below SDK 9 the platform call is skipped and storage is assumed removable.
      return AppContext.sdkVersion < 9 || PlatformApi.Environment_isExternalStorageRemovable();
   }

   // Ranks by the time elapsed since the oldest of the last (up to) three matching backups,
   // weighted by their count; apps backed up more often sort first.
   static int compareByBackupFrequency(AppEntry first, AppEntry second, long now, FilterDialog.FilterSettings filter) {
      // Keeps only the backup keys that pass the filter, in the map's ascending key order.
      List<Long> firstDates = new ArrayList<>();
      for(Map.Entry<Long, ArchiveCache.ArchiveEntry> entry : ArchiveCache.getArchives(first.packageName).entrySet()) {
         if(FilterDialog.matchesFilter(entry.getValue(), filter)) {
            firstDates.add(entry.getKey());
         }
      }

      List<Long> secondDates = new ArrayList<>();
      for(Map.Entry<Long, ArchiveCache.ArchiveEntry> entry : ArchiveCache.getArchives(second.packageName).entrySet()) {
         if(FilterDialog.matchesFilter(entry.getValue(), filter)) {
            secondDates.add(entry.getKey());
         }
      }

      int firstSize = firstDates.size();
      int secondSize = secondDates.size();
      // If either list is empty, the comparison falls back to the newest-matching-backup order.
      if(firstSize != 0 && secondSize != 0) {
         int firstCount = Math.min(3, firstSize);
         int secondCount = Math.min(3, secondSize);
         Iterator<Long> firstIterator = firstDates.iterator();
         Iterator<Long> secondIterator = secondDates.iterator();

         // Skips all but the last three keys, so the next call returns the oldest of the newest
         // three, or the oldest key overall when there are fewer than three.
         for(int i = firstCount; i < firstSize; i++) {
            firstIterator.next();
         }

         for(int i = secondCount; i < secondSize; i++) {
            secondIterator.next();
         }

         // Compares elapsed time divided by count by cross-multiplying. For example, first has 3
         // backups whose oldest is 30 units old and second has 1 backup 5 units old: 30*1 > 5*3,
         // so the result is 1 and second sorts ahead.
         if((now - firstIterator.next()) * secondCount > (now - secondIterator.next()) * firstCount) {
            return 1;
         }
         return -1;
      }

      return compareByBackupDate(first, second, filter);
   }

   /**
    * Starts from PackageManager's application label and uses the package name if that call throws.
    * A result equal to the package name then triggers the launcher-activity lookup below.
    */
   public static CharSequence loadLabel(PackageInfo info, PackageManager packageManager) {
      String packageName = info.packageName;
      CharSequence label;

      try {
         label = packageManager.getApplicationLabel(info.applicationInfo);
      } catch (Throwable e) {
         e.printStackTrace();
         label = packageName;
      }

      // Fall back to the launcher activity's label when the app has none of its own.
      if(label.toString().equals(packageName)) {
         try {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            // The flag value 1 is PackageManager.GET_ACTIVITIES, which fills the activities array
            // searched below.
            PackageInfo activitiesInfo = packageManager.getPackageInfo(packageName, 1);
            if(launchIntent != null && activitiesInfo.activities != null) {
               String className = launchIntent.getComponent().getClassName();
               // Matches the launch intent's class name against each declared activity. If nothing
               // matches, the label stays as it was.
               for(ActivityInfo activity : activitiesInfo.activities) {
                  if(activity.name.equals(className)) {
                     label = activity.loadLabel(packageManager);
                     break;
                  }
               }
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      assert label != null;
      return label;
   }

   /**
    * Returns the package name itself when the package is not installed.
    */
   public static String loadLabelByName(String packageName, PackageManager packageManager) {
      try {
         return loadLabel(packageManager.getPackageInfo(packageName, 0), packageManager).toString();
      } catch (PackageManager.NameNotFoundException e) {
         return packageName;
      }
   }

   /**
    * Linear search of the main activity's shared entry list. Returns null when that list is absent
    * or holds no entry with this package name.
    */
   public static AppEntry findByPackage(String packageName) {
      Vector<AppEntry> entries = MainActivity.getAppEntries();
      if(entries != null) {
         for(AppEntry entry : entries) {
            if(packageName.equals(entry.packageName)) {
               return entry;
            }
         }
      }

      return null;
   }

   /**
    * Reuses an entry from the shared list so state is not duplicated. A new entry is always marked
    * non-system and gets its label without a preferences editor, so no label is stored.
    */
   public static AppEntry fromPackage(String packageName, Context context) {
      AppEntry existing = findByPackage(packageName);
      if(existing != null) {
         return existing;
      }

      PackageManager packageManager = context.getPackageManager();
      AppEntry entry = new AppEntry(packageName, false, packageManager);
      entry.updateLabel(packageManager, null, context);
      return entry;
   }

   /**
    * The current time is read once per sort, so every comparison in a run measures backup age
    * against the same instant and the ordering stays consistent.
    */
   public static void sortEntries(List<AppEntry> entries, AppEntry.SortOrder order, FilterDialog.FilterSettings filter) {
      long now = System.currentTimeMillis();
      Collections.sort(entries, new BackupItemComparator(order, filter, now));
   }

   public static void sortEntries(List<AppEntry> entries, FilterDialog.FilterSettings filter, Context context) {
      // Reads the sort order from the default shared preferences, then sorts the same way as the
      // overload above.
      AppEntry.SortOrder order = PrefUtils.getAppListSorting(PreferenceManager.getDefaultSharedPreferences(context));
      long now = System.currentTimeMillis();
      Collections.sort(entries, new BackupItemComparator(order, filter, now));
   }

   public static boolean isApiAtLeast(int level) {
      return AppContext.sdkVersion >= level;
   }

   /**
    * Newest matching backup first. Entries with a matching backup come before those without, and
    * entries with none fall back to the name order.
    */
   static int compareByBackupDate(AppEntry first, AppEntry second, FilterDialog.FilterSettings filter) {
      SortedMap<Long, ArchiveCache.ArchiveEntry> firstArchives = ArchiveCache.getArchives(first.packageName);
      SortedMap<Long, ArchiveCache.ArchiveEntry> secondArchives = ArchiveCache.getArchives(second.packageName);
      Long firstDate = FilterDialog.findLastMatchingKey(firstArchives, filter);
      Long secondDate = FilterDialog.findLastMatchingKey(secondArchives, filter);
      boolean firstMissing = firstDate == null;
      boolean secondMissing = secondDate == null;

      int result;
      if(!firstMissing && !secondMissing) {
         result = secondDate.compareTo(firstDate);
      } else if(!firstMissing && secondMissing) {
         result = -1;
      } else if(firstMissing && !secondMissing) {
         result = 1;
      } else {
         result = compareByName(first, second);
      }

      return result;
   }

   /**
    * Falls back to the platform's default activity icon when loading fails, and logs a warning.
    */
   private Drawable loadIcon(PackageInfo info, PackageManager packageManager) {
      Drawable icon;
      try {
         icon = packageManager.getApplicationIcon(info.applicationInfo);
      } catch (Throwable e) {
         Log.w(LOG_TAG, "Failure retrieving app icon for package \"" + this.packageName + "\" => Using default activity icon.", e);
         icon = packageManager.getDefaultActivityIcon();
      }

      return icon;
   }

   public static Drawable loadIconByName(String packageName, PackageManager packageManager) {
      Drawable icon;
      try {
         icon = packageManager.getApplicationIcon(packageName);
      } catch (Throwable e) {
         Log.w(LOG_TAG, "Failure retrieving app icon for package \"" + packageName + "\" => Using default activity icon.", e);
         icon = packageManager.getDefaultActivityIcon();
      }

      return icon;
   }

   public static String getDataDirByName(String packageName) {
      // Goes through fromPackage, so an entry already in the shared list supplies the data
      // directory.
      return fromPackage(packageName, AppContext.appContext).getDataDir();
   }

   /**
    * Builds a fresh entry instead of using the shared list, so the package info is current.
    * Returns null when the package is not installed or the APK checksum cannot be computed.
    */
   public static String getApkPath(String packageName, Context context) {
      AppEntry entry = new AppEntry(packageName, false, context.getPackageManager());
      String path;
      if(entry.packageInfo == null) {
         path = null;
      } else {
         ListMenu apk = entry.getInstalledApk(0);
         if(apk != null) {
            path = apk.file.getAbsolutePath();
         } else {
            path = null;
         }
      }

      return path;
   }

   /**
    * Newest update first. Below SDK 9 it delegates to compareByInstallTime, and entries without
    * package info sort last.
    */
   static int compareByLastUpdate(AppEntry first, AppEntry second) {
      if(AppContext.sdkVersion < 9) {
         return compareByInstallTime(first, second);
      }

      long firstTime;
      if(first.packageInfo != null) {
         firstTime = PlatformApi.PackageInfo_lastUpdateTime(first.packageInfo);
      } else {
         firstTime = Long.MIN_VALUE;
      }

      long secondTime;
      if(second.packageInfo != null) {
         secondTime = PlatformApi.PackageInfo_lastUpdateTime(second.packageInfo);
      } else {
         secondTime = Long.MIN_VALUE;
      }

      if(firstTime != secondTime) {
         if(secondTime > firstTime) {
            return 1;
         }
         return -1;
      }

      return compareByName(first, second);
   }

   // Uses the icon stored in the newest backup's properties, or a default icon.
   private Drawable loadBackupIcon(Context context) {
      // The newest backup is the one with the largest key. The icon is decoded only from that
      // backup, and older ones are not tried.
      SortedMap<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(this.packageName);
      if(!archives.isEmpty()) {
         ArchiveCache.ArchiveEntry archive = archives.get(archives.lastKey());
         PropertyCache properties = ArchiveCache.getDescriptor(archive);
         if(properties != null) {
            String iconData = properties.getValue("app_gui_icon");
            if(iconData != null) {
               try {
                  return new BitmapDrawable(new ByteArrayInputStream(Base64Codec.decode(iconData, 2)));
               } catch (IllegalArgumentException e) {
                  // A bad icon string is only logged, and the default drawable below is returned
                  // instead.
                  Log.e(LOG_TAG, "Got corrupted base64 icon data from backup properties file: \"" + archive.getPropertiesFile(false).getPath() + "\"", e);
               }
            }
         }
      }

      return context.getResources().getDrawable(2130837507);
   }

   public static boolean isOnExpandStorage(String path) {
      // A plain prefix test. getDataDir and getInstalledApk check the same prefix.
      return path.startsWith("/mnt/expand/");
   }

   /**
    * Throws IllegalArgumentException for an unknown package, which refreshPackageInfo and
    * canReadEnabledSetting catch.
    */
   public static boolean isDisabledSetting(String packageName, PackageManager packageManager) {
      boolean disabled;
      // The default and enabled settings count as not disabled.
      switch(packageManager.getApplicationEnabledSetting(packageName)) {
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
      case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
         disabled = true;
         break;
      default:
         disabled = false;
      }

      return disabled;
   }

   /**
    * Larger total size first, and entries whose sizes were never computed sort last.
    */
   static int compareBySize(AppEntry first, AppEntry second) {
      long firstSize;
      if(first.sizes != null) {
         firstSize = first.sizes.totalSize;
      } else {
         firstSize = Long.MIN_VALUE;
      }

      long secondSize;
      if(second.sizes != null) {
         secondSize = second.sizes.totalSize;
      } else {
         secondSize = Long.MIN_VALUE;
      }

      if(firstSize != secondSize) {
         if(secondSize > firstSize) {
            return 1;
         }
         return -1;
      }

      return compareByName(first, second);
   }

   /**
    * Reports whether the enabled-setting query succeeds, which fails with IllegalArgumentException
    * for a package the platform does not know.
    */
   public static boolean canReadEnabledSetting(String packageName, PackageManager packageManager) {
      boolean readable;
      try {
         packageManager.getApplicationEnabledSetting(packageName);
         readable = true;
      } catch (IllegalArgumentException e) {
         readable = false;
      }

      return readable;
   }

   public static boolean isMarshmallowOrLater() {
      return AppContext.sdkVersion >= 23;
   }

   public static boolean isLollipopOrLater() {
      return AppContext.sdkVersion >= 21;
   }

   public static boolean isBeforeOreo() {
      return AppContext.sdkVersion < 26;
   }

   /**
    * Orders by backupDate, newest first, with a null date sorting last.
    */
   static int compareByDataModified(AppEntry first, AppEntry second) {
      long firstDate;
      if(first.backupDate != null) {
         firstDate = first.backupDate;
      } else {
         firstDate = Long.MIN_VALUE;
      }

      long secondDate;
      if(second.backupDate != null) {
         secondDate = second.backupDate;
      } else {
         secondDate = Long.MIN_VALUE;
      }

      if(firstDate != secondDate) {
         if(secondDate > firstDate) {
            return 1;
         }
         return -1;
      }

      return compareByName(first, second);
   }

   public static boolean isEclairOrLater() {
      return AppContext.sdkVersion >= 5;
   }

   public static boolean isNougatOrLater() {
      // SDK 23 also counts when the system codename is "N".
      return AppContext.sdkVersion >= 24 || (AppContext.sdkVersion == 23 && "N".equals(SystemProperties.getCodeName()));
   }

   public int getUid() {
      assert this.packageInfo != null;
      return this.packageInfo.applicationInfo.uid;
   }

   /**
    * Uses the package's own data directory only on SDK 23 and later when it lies under the expand
    * prefix. In every other case, including when the app is not installed, the result is the
    * default data path joined with the package name.
    */
   public final String getDataDir() {
      if(this.packageInfo != null) {
         String dataDir = this.packageInfo.applicationInfo.dataDir;
         if(AppContext.sdkVersion >= 23 && dataDir != null && dataDir.startsWith("/mnt/expand/")) {
            return dataDir;
         }
      }

      return StoragePaths.dataPath + this.packageName;
   }

   /**
    * With cachedOnly set, this never loads. It returns null when no icon was cached or when the
    * soft reference has been cleared.
    */
   public Object getIcon(boolean cachedOnly, Context context) {
      if(cachedOnly) {
         if(this.iconRef != null) {
            return this.iconRef.get();
         }
         return null;
      }

      return this.getIconOrLoad(context);
   }

   /**
    * Builds the label, color and unavailable flag for the list row. Installed entries may get a
    * descriptive suffix, and entries that are neither installed nor restorable are flagged
    * unavailable.
    */
   public final FlaggedValue buildDisplayItem(Context context) {
      String displayLabel = this.label;
      int color;
      boolean unavailable;
      if(this.packageInfo != null) {
         // Well-known system data packages get a descriptive suffix and are highlighted.
         boolean highlighted;
         if(this.packageName.equals("com.android.providers.telephony")) {
            highlighted = true;
            displayLabel = displayLabel + " (" + context.getString(2131165487) + ")";
         } else if(this.packageName.equals("com.android.providers.contacts")) {
            highlighted = true;
            displayLabel = displayLabel + " (" + context.getString(2131165488) + ")";
         } else if(this.packageName.equals("com.android.providers.calendar")) {
            highlighted = true;
            displayLabel = displayLabel + " (" + context.getString(2131165489) + ")";
         } else if(this.packageName.equals("com.android.providers.settings")) {
            highlighted = true;
            displayLabel = displayLabel + " (" + context.getString(2131165550) + ")";
         } else if(!this.packageName.equals("com.htc.launcher") && !this.packageName.equals("com.android.launcher") && !this.packageName.equals("com.android.launcher2")) {
            if(this.packageName.equals("com.android.settings")) {
               highlighted = true;
               displayLabel = displayLabel + " (" + context.getString(2131165491) + ")";
            } else if(!this.packageName.equals("com.android.browser") && !this.packageName.equals("com.google.android.browser")) {
               if(this.packageName.equals("com.htc.android.htcime")) {
                  highlighted = true;
                  displayLabel = displayLabel + " (" + context.getString(2131165493) + ")";
               } else if(this.packageName.equals("com.android.providers.userdictionary")) {
                  highlighted = true;
                  displayLabel = displayLabel + " (" + context.getString(2131165494) + ")";
               } else if(!this.packageName.equals("com.htc.android.worldclock") && !this.packageName.equals("com.android.deskclock") && !this.packageName.equals("com.google.android.deskclock")) {
                  // This package gets a suffix only below SDK 7, and on later versions it falls
                  // through to the remaining checks.
                  if(this.packageName.equals("com.android.providers.subscribedfeeds") && AppContext.sdkVersion < 7) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165504) + ")";
                  } else if(this.packageName.equals("com.android.providers.media")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165533) + ")";
                  } else if(this.packageName.equals("com.htc.dcs.service.stock")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165549) + ")";
                  } else if(this.packageName.equals("com.android.phone")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165551) + ")";
                  } else if(this.packageName.equals("com.android.mms")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165552) + ")";
                  } else if(this.packageName.equals("com.google.android.camera")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165553) + ")";
                  } else if(this.packageName.equals("com.htc.android.mail")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165592) + ")";
                  } else if(this.packageName.equals("com.cyanogenmod.cmparts")) {
                     highlighted = true;
                     displayLabel = displayLabel + " (" + context.getString(2131165594) + ")";
                  } else {
                     highlighted = false;
                  }
               } else {
                  highlighted = true;
                  displayLabel = displayLabel + " (" + context.getString(2131165495) + ")";
               }
            } else {
               highlighted = true;
               displayLabel = displayLabel + " (" + context.getString(2131165492) + ")";
            }
         } else {
            highlighted = true;
            displayLabel = displayLabel + " (" + context.getString(2131165490) + ")";
         }

         // Color precedence: a suffixed package wins over the system color, and the system color
         // wins over the default.
         boolean systemApp = this.isSystemApp();
         if(highlighted) {
            color = -16711936;
         } else if(systemApp) {
            color = -65536;
         } else {
            color = -1;
         }

         unavailable = false;
      } else if(this.isRestorable()) {
         // An entry that is not installed but is restorable takes one of two colors depending on
         // isSelectable, and neither case is flagged unavailable.
         if(this.isSelectable()) {
            color = -256;
         } else {
            color = -16711936;
         }

         unavailable = false;
      } else {
         unavailable = true;
         color = -5197648;
      }

      return new FlaggedValue(displayLabel, color, unavailable);
   }

   /**
    * Collects the paths to archive. The data directory always comes first, with "/." appended, and
    * the database and shared-prefs directories are added only when their global switch is on and
    * the directory exists.
    */
   public AppEntry.BackupFiles getBackupFiles(boolean resolveDataDir) {
      String dataDir;
      if(resolveDataDir) {
         // With resolveDataDir false, the package's own data directory is never consulted and the
         // default path is used.
         dataDir = this.getDataDir();
      } else {
         dataDir = StoragePaths.dataPath + this.packageName;
      }

      ArrayList<String> paths = new ArrayList<>();
      paths.add(dataDir + "/.");
      boolean hasDatabases = false;
      if(MainActivity.dbdataDatabases) {
         String databasesPath = "/dbdata/databases/" + this.packageName;
         if((new File(databasesPath)).exists()) {
            paths.add(databasesPath);
            hasDatabases = true;
         }
      }

      boolean hasPrefs = false;
      if(MainActivity.dbdataSharedPrefs) {
         String prefsPath = "/dbdata/shared_prefs/" + this.packageName;
         if((new File(prefsPath)).exists()) {
            paths.add(prefsPath);
            hasPrefs = true;
         }
      }

      return new AppEntry.BackupFiles(paths.toArray(new String[paths.size()]), hasDatabases, hasPrefs);
   }

   /**
    * Clears loaded first, so callers must call updateLabel again after a refresh.
    */
   public void refreshPackageInfo(PackageManager packageManager) {
      this.loaded = false;

      try {
         this.packageInfo = packageManager.getPackageInfo(this.packageName, 0);
         this.installed = true;
         // If this throws IllegalArgumentException, the catch below also discards the package info
         // just read, and the entry is treated as not installed.
         this.frozen = isDisabledSetting(this.packageName, packageManager);
      } catch (PackageManager.NameNotFoundException e) {
         this.packageInfo = null;
         this.installed = false;
         this.frozen = false;
      } catch (IllegalArgumentException e) {
         this.packageInfo = null;
         this.installed = false;
         this.frozen = false;
      }

   }

   /**
    * The editor, when given, receives the label under the package name, and only for installed
    * packages. Labels taken from backups are never stored.
    */
   public void updateLabel(PackageManager packageManager, SharedPreferences.Editor editor, Context context) {
      PackageInfo info = this.packageInfo;
      String versionName;
      CharSequence label;
      if(this.packageInfo != null) {
         versionName = info.versionName;
         label = loadLabel(info, packageManager);
         // Loading the label also caches a fresh icon, replacing any earlier soft reference.
         this.iconRef = new SoftReference<>(this.loadIcon(info, packageManager));
      } else {
         versionName = null;
         label = this.packageName;
         SortedMap<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(this.packageName);
         Long backupKey;
         // The current filter, when set, picks the newest matching backup. Otherwise the newest
         // backup overall is used.
         if(MainActivity.currentFilter != null) {
            backupKey = FilterDialog.findLastMatchingKey(archives, MainActivity.currentFilter);
         } else if(archives.isEmpty()) {
            backupKey = null;
         } else {
            backupKey = archives.lastKey();
         }

         if(backupKey != null) {
            PropertyCache properties = ArchiveCache.getDescriptor(archives.get(backupKey));
            if(properties != null) {
               CharSequence appLabel = properties.getValue("app_label");
               // app_label is preferred and also supplies the version name. app_gui_label only
               // replaces the label, so the version stays null.
               if(appLabel != null) {
                  label = appLabel;
                  versionName = properties.getValue("app_version_name");
               } else {
                  CharSequence guiLabel = properties.getValue("app_gui_label");
                  if(guiLabel != null) {
                     label = guiLabel;
                  }
               }
            }
         }
      }

      String labelText = label.toString();
      if(editor != null && this.packageInfo != null) {
         editor.putString(this.packageName, labelText);
      }

      // The names are set before loaded becomes true, so a reader that sees loaded also sees the
      // new names.
      this.setNames(labelText, versionName);
      this.loaded = true;
   }

   public boolean isRestorable() {
      return false;
   }

   /**
    * Returns the cached icon if the soft reference still holds it. Otherwise it loads from the
    * installed package or from the newest backup and caches the result.
    */
   public final Drawable getIconOrLoad(Context context) {
      Drawable icon;
      if(this.iconRef != null) {
         icon = this.iconRef.get();
      } else {
         icon = null;
      }

      if(icon == null) {
         if(this.packageInfo != null) {
            icon = this.loadIcon(this.packageInfo, context.getPackageManager());
         } else {
            icon = this.loadBackupIcon(context);
         }

         this.iconRef = new SoftReference<>(icon);
      }

      return icon;
   }

   /**
    * Requires package info, because isSystemApp dereferences it.
    */
   public ListMenu getBackupApk(int index) {
      // Updated system apps also keep a reference to their original system APK.
      if(this.isSystemApp() && (this.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
         ListMenu apk = this.getInstalledApk(0);
         if(apk != null) {
            // The installed APK is returned with its parent set to the file from PackagesXml's
            // code path. That parent stays null when the path is unknown or its checksum fails.
            apk.parent = this.getBackupFile(0);
         }
         return apk;
      }

      return this.getInstalledApk(0);
   }

   public ExtraInfo.DataType getExtraInfo() {
      return null;
   }

   /**
    * Sizes are computed once and reused unless force is set. The APK figure adds the file found by
    * getCachePathFor to the APK itself, and it stays 0 when the app is not installed or its
    * checksum fails.
    */
   public final void computeSizes(boolean force) {
      if(this.sizes == null || force) {
         long apkSize = 0L;
         if(this.packageInfo != null) {
            ListMenu apk = this.getInstalledApk(0);
            if(apk != null) {
               String apkPath = apk.file.getAbsolutePath();
               apkSize = ShellUtils.fileSizeOrZero(apkPath) + ShellUtils.fileSizeOrZero(PathUtils.getCachePathFor(apkPath));
            }
         }

         long appSize = AppFiles.getAppSize(this);
         long dataSize = AppFiles.getDataSize(this);
         this.sizes = new AppEntry.SizeInfo(apkSize, appSize, dataSize);
      }

   }

   /**
    * After this, the next getIconOrLoad reloads the icon. Sizes and names are kept.
    */
   public final void clearCaches() {
      if(this.iconRef != null) {
         this.iconRef.clear();
      }

      if(this.labelRef != null) {
         this.labelRef.clear();
      }

      this.cachedValue = null;
   }

   /**
    * For example, "Maps (42)" for an installed entry with versionCode 42. Without package info,
    * only the label is returned.
    */
   public final String getVersionedLabel() {
      if(this.packageInfo != null) {
         return this.label + " (" + this.packageInfo.versionCode + ")";
      }

      return this.label;
   }

   /**
    * Returns null if PackagesXml knows no code path or the checksum fails. The file is always
    * marked as neither private nor external.
    */
   public ListMenu getBackupFile(int index) {
      String codePath = PackagesXml.findCodePath(this);
      if(codePath == null) {
         return null;
      }

      File file = new File(codePath);
      String checksum = BackupOps.computeChecksum(file, 0);
      if(checksum == null) {
         return null;
      }

      return new ListMenu(file, false, false, checksum);
   }

   public boolean isSelectable() {
      return false;
   }

   /**
    * Requires package info. The prefix order matters: the app root and system paths are tested
    * before the external and private roots, and an unknown prefix is logged and treated as
    * internal and non-private.
    */
   public ListMenu getInstalledApk(int index) {
      String sourceDir = this.packageInfo.applicationInfo.sourceDir;
      boolean isPrivate;
      boolean isExternal;
      if(sourceDir.startsWith(StoragePaths.appRoot) || BackupOps.isSystemAppPath(sourceDir)) {
         isPrivate = false;
         isExternal = false;
      } else if(sourceDir.startsWith("/mnt/asec/") || sourceDir.startsWith("/sd-ext/app/") || sourceDir.startsWith("/mnt/expand/")) {
         isPrivate = false;
         isExternal = true;
      } else if(sourceDir.startsWith(StoragePaths.appPrivateRoot)) {
         isPrivate = true;
         isExternal = false;
      } else if(sourceDir.startsWith("/sd-ext/app-private/")) {
         isPrivate = true;
         isExternal = true;
      } else {
         Log.w(LOG_TAG, "Unrecognized APK path: \"" + sourceDir + "\" => Assuming app as internal and non-private.");
         isPrivate = false;
         isExternal = false;
      }

      File file = new File(sourceDir);
      // Without a checksum there is no result, so callers must handle null even for installed
      // apps.
      String checksum = BackupOps.computeChecksum(file, index);
      if(checksum != null) {
         return new ListMenu(file, isPrivate, isExternal, checksum);
      }

      return null;
   }

   public boolean isSystemApp() {
      // Requires installed package info.
      return (this.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
   }

   public enum SortOrder {
      BY_APP_NAME,
      BY_BACKUP_DATE,
      BY_BACKUP_FREQ,
      BY_INSTALL_DATE,
      BY_LAST_UPDATE_TIME,
      BY_DATA_LAST_MODIFIED,
      BY_APP_PLUS_DATA_SIZE
   }

   /**
    * Output of getBackupFiles: the paths to archive plus whether the database and shared-prefs
    * directories were included.
    */
   public static final class BackupFiles {
      public final String[] paths;
      public final boolean hasDatabases;
      public final boolean hasPrefs;

      /**
       * Both flags are false with this constructor.
       */
      public BackupFiles(String[] paths) {
         this.paths = paths;
         this.hasDatabases = false;
         this.hasPrefs = false;
      }

      public BackupFiles(String[] paths, boolean hasDatabases, boolean hasPrefs) {
         this.paths = paths;
         this.hasDatabases = hasDatabases;
         this.hasPrefs = hasPrefs;
      }
   }

   public static final class SizeInfo {
      public final long appSize;
      public final long cacheSize;
      public final long dataSize;
      public final long totalSize;

      /**
       * totalSize is appSize plus dataSize and excludes cacheSize. For example, 10, 5 and 3 give a
       * total of 15, which compareBySize ranks by.
       */
      public SizeInfo(long appSize, long dataSize, long cacheSize) {
         this.appSize = appSize;
         this.cacheSize = cacheSize;
         this.dataSize = dataSize;
         this.totalSize = appSize + dataSize;
      }
   }
}
