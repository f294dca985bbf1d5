/*
 * Keeps, for one package name, the installed-package record, display label, icon, sizes and
 * backup-archive facts that the app list shows and sorts by. The constructor calls
 * loadPackageInfo, which sets pkgInfo to null when the package is not installed, and appExists
 * tests exactly that. Many methods read pkgInfo directly, so callers check appExists first.
 * loadExtendedAppInfo fills the label and icon, taking an uninstalled app's label from its newest
 * matching backup. sortDataElements orders lists with a comparator chosen by preference, and every
 * comparator falls back to compareByName. getApkPath probes several directories for the APK and
 * checksums what it finds.
 */
package com.pridatia.TitaniumBackup.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.pridatia.TitaniumBackup.AppSizeHelper;
import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyFilterDialog;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;

public class MyAppInfo extends MyAppBasicInfo
{
	/*
	 * On Froyo (Android 2.2), apps moved to the SD card are found as
	 * /mnt/asec/<package>-<n>/pkg.apk
	 */
	public static final String FROYO_SDCARD_APPS_DIR = "/mnt/asec/";
	/**
	 * File name of the APK inside each /mnt/asec/<package>-<n>/ folder.
	 */
	private static final String FROYO_SDCARD_PACKAGE_NAME = "pkg.apk";
	public static final int FROYO_MAX_APPS_ON_SD_CARD = 123;
	/**
	 * Numbered suffixes 1 and 2 are tried in turn. NO_FROYO_SUFFIX marks the plain "<package>.apk"
	 * name, for which the asec folder is not probed.
	 */
	private static final int FROYO_APK_SUFFIX_MIN = 1;
	private static final int FROYO_APK_SUFFIX_MAX = 2;
	private static final int NO_FROYO_SUFFIX = -1;

	/**
	 * At most the three most recent matching backups are used to estimate how often an app is
	 * backed up.
	 */
	private static final int MAX_BACKUPS_FOR_FREQ_CALC = 3;
	
	/**
	 * These match the platform's API levels for Froyo (8) and Eclair MR1 (7). They are kept as
	 * local constants and compared against the parsed SDK string.
	 */
	private static final int Build_VERSION_CODES_FROYO = 8;
	private static final int Build_VERSION_CODES_ECLAIR_MR1 = 7;
	
	public static final int COLOR_UNINSTALLED_APP = 0xFFB0B0B0;
	
	public static enum ListSorting {
		BY_APP_NAME, BY_BACKUP_DATE, BY_BACKUP_FREQ, BY_INSTALL_DATE, BY_APP_PLUS_DATA_SIZE
	}

	public PackageInfo pkgInfo;
	public Drawable    appIcon;
	public boolean alreadyLoadedExtendedAppInfo;

	/**
	 * Used only by compareByName, where apps whose flag differs are grouped apart before labels
	 * are compared.
	 */
	private Boolean foundInCache;

	private boolean isAppDisabled;
	/**
	 * Marks the app as uninstalled without querying the PackageManager, and forces the label and
	 * icon to be rebuilt on the next load.
	 */
	public void loadPackageInfo_justUninstalled()
	{
		alreadyLoadedExtendedAppInfo = false;
		pkgInfo = null;
	}
	
	public void loadPackageInfo(final PackageManager pm)
	{
		// Reset so loadExtendedAppInfo runs again against the fresh package data.
		alreadyLoadedExtendedAppInfo = false;
		
		try
		{
			pkgInfo = pm.getPackageInfo(packageName, 0);

			int setting = pm.getApplicationEnabledSetting( packageName );
			// Only an explicit DISABLED state counts. The default and enabled states both leave
			// the app shown as enabled.
			isAppDisabled = setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			// A package that is not installed ends with pkgInfo null, which every appExists check
			// relies on.
			pkgInfo = null;
			isAppDisabled = false;
		}
	}
	
	public static Integer getAndroidVersion()
	{
		Integer SDK_INT = null;
		try {
            // Build.VERSION.SDK is a string. A parse failure returns null, and both isAtLeast
            // checks then answer false.
            SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        } catch (Throwable ignored) {
        	ignored.printStackTrace();
        }
		return SDK_INT;
	}
	
	public static boolean isAtLeastEclair()
	{
		Integer SDK_INT = getAndroidVersion();
		return SDK_INT != null && SDK_INT >= Build_VERSION_CODES_ECLAIR_MR1;
	}
	
	public static boolean isAtLeastFroyo()
	{
		Integer SDK_INT = getAndroidVersion();
		return SDK_INT != null && SDK_INT >= Build_VERSION_CODES_FROYO;
	}
	
	public ApkPathInfo getApkPath_userOrSystem(final LowLevel.Digest digest) {
		// A non-updated system app's APK is found through PackageTools.locate. An updated system
		// app has its newer APK in the user app folders, so it takes the normal search, as user
		// apps do.
		if (isSystemApp() && !isUpdatedSystemApp())
			return getApkPath_system( digest );
		return getApkPath( digest );
	}

	private ApkPathInfo getApkPath_system(final LowLevel.Digest digest) {
		ApkPathInfo apkPathInfo = null;
		String apkPath = PackageTools.locate(this);
		if (apkPath != null) {
			File apkFile = new File( apkPath );
			String checksum = LowLevel.get_checksum( apkFile, digest );
			if (checksum != null) {
				// System APKs are reported as neither private nor on the SD card. Nothing is
				// returned when no path is found or the checksum fails.
				apkPathInfo = new ApkPathInfo( apkFile, false, false, checksum );
			}
		}
		return apkPathInfo;
	}

	public ApkPathInfo getApkPath(final LowLevel.Digest digest) {
		// On Froyo and later, numbered names come first. For "com.x" the order is "com.x-1.apk",
		// "com.x-2.apk", then "com.x.apk". The first hit wins, and each numbered try also probes
		// the asec folder.
		if (isAtLeastFroyo()) {
			for (int apkSuffix = FROYO_APK_SUFFIX_MIN; apkSuffix <= FROYO_APK_SUFFIX_MAX; apkSuffix++) {
				ApkPathInfo apkPathInfo = getApkPath( packageName, packageName + "-" + apkSuffix + ".apk", apkSuffix, digest );
				if (apkPathInfo != null) {
					return apkPathInfo;
				}
			}
			return getApkPath( packageName, packageName + ".apk", NO_FROYO_SUFFIX, digest );
		}
		else
			return getApkPath( packageName, packageName + ".apk", NO_FROYO_SUFFIX, digest );
	}

	/**
	 * Search order: internal app dir, then the cyanogen app dir (counted as SD card), then
	 * /mnt/asec/<pkg>-<n>/pkg.apk if a suffix is given, then the private internal dir, then the
	 * private cyanogen dir (counted as SD card). Success is judged by a non-null checksum, and
	 * null is returned with a warning when nothing is found.
	 */
	public static ApkPathInfo getApkPath(final String packageName, final String apkName, int apkSuffix, final LowLevel.Digest digest) {
		boolean isPrivateApp = false;
		File apkFile = new File( SystemInfo.getAppDir_internal(), apkName );
		boolean isOnSdCard = false;
		String checksum = null;
		if (!apkFile.exists()) {
			apkFile = new File( SystemInfo.getAppDir_cyanogen(), apkName );
			if (apkFile.exists())
				isOnSdCard = true;
			else
			{
				if (apkSuffix != NO_FROYO_SUFFIX) {
					apkFile = new File( FROYO_SDCARD_APPS_DIR + packageName + "-" + apkSuffix, FROYO_SDCARD_PACKAGE_NAME );
					if(apkFile.exists())
						isOnSdCard = true;
				}
				// For the private folders, existence is tested by computing the checksum right
				// away rather than by File.exists(). The isPrivateApp flag then skips the second
				// checksum below.
				if (!isOnSdCard) {
					isPrivateApp = true;
					apkFile = new File( SystemInfo.getAppPrivateDir_internal(), apkName );
					checksum = LowLevel.get_checksum( apkFile, digest );
					if (checksum == null)
					{
						apkFile = new File( SystemInfo.getAppPrivateDir_cyanogen(), apkName );
						checksum = LowLevel.get_checksum( apkFile, digest );
						if (checksum != null)
							isOnSdCard = true;
					}
				}
			}
		}
		// Every non-private branch checksums the candidate here. A missing file is expected to
		// yield null and so the not-found result.
		if (!isPrivateApp)
			checksum = LowLevel.get_checksum( apkFile, digest );
		if (checksum == null) {
			Log.w( MyAppInfo.class.getName(), "Failed to locate apk file for package: " + packageName );
			return null;
		}
		else {
			ApkPathInfo apkPathInfo = new ApkPathInfo( apkFile, isPrivateApp, isOnSdCard, checksum );
			return apkPathInfo;
		}
	}


	public void loadExtendedAppInfo(final PackageManager pm, final SharedPreferences.Editor editor, final Context context)
	{
		String guiLabel = this.packageName;
		String versionName = null;
		Drawable appIcon = null;
		// Reads a local copy of pkgInfo, so the whole method works on one package snapshot.
		final PackageInfo pkgInfo = this.pkgInfo;
		if (appExists())
		{
			versionName = pkgInfo.versionName;

			//---- App gui label ----
			CharSequence appGuiLabel_cs_orig = pm.getApplicationLabel( pkgInfo.applicationInfo );

			// If the label is just the package name, try the label of the launcher activity instead
			if (appGuiLabel_cs_orig.toString().equals(this.packageName))
			{
				try
				{
					final Intent intent = pm.getLaunchIntentForPackage(this.packageName);
					final PackageInfo pkgInfo_withActivities = pm.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES);
					if (intent!=null && pkgInfo_withActivities.activities != null)
					{
						final String mainIntentClassName = intent.getComponent().getClassName(); 
						for (final ActivityInfo activity : pkgInfo_withActivities.activities)
						{
							final String clazz = activity.name;
							if (clazz.equals(mainIntentClassName))
							{
								appGuiLabel_cs_orig = activity.loadLabel( pm );
								break;
							}
						}
					}
				}
				catch(Throwable ignored)
				{
					ignored.printStackTrace();
				}
			}

			assert appGuiLabel_cs_orig != null;
			guiLabel = appGuiLabel_cs_orig.toString();

			appIcon = pm.getApplicationIcon( pkgInfo.applicationInfo );
		}
		else
		{
			String gui_label = this.packageName;
			// An uninstalled app's label comes from the "app_gui_label" property of its newest
			// backup that matches the current platform filter. Without one, the package name is
			// shown.
			SortedMap<Calendar, BackupArchives.ArchiveEntry> archiveFiles_orig = BackupArchives.getArchiveFilesForPackage( packageName );
			final Calendar cal = MyFilterDialog.getLatestDateForPlatform(archiveFiles_orig, MainActivity.currentFilterParams);
			if (cal != null)
			{
				final Properties propFile = BackupArchives.getPropertiesForArchive( archiveFiles_orig.get(cal) );
				if (propFile != null && propFile.containsKey("app_gui_label"))
				{
					gui_label = (String) propFile.get("app_gui_label");
				}
			}

			guiLabel = gui_label;
		}

		// Installed apps show their version, so "Foo" with version "1.2" becomes "Foo 1.2".
		// Uninstalled apps have none.
		if (versionName != null)
			guiLabel = guiLabel + " " + versionName;

		if (editor != null)
		{
			// The label is stored under the package name, while uninstalled apps store an empty
			// string. The editor is not committed here, which is left to the caller.
			editor.putString(this.packageName, appExists() ? guiLabel : "" );
		}

		this.appGuiLabel = guiLabel;
		this.appIcon = appIcon;

		// Set last, after the label and icon are both assigned.
		this.alreadyLoadedExtendedAppInfo = true;
	}

	public static void sortDataElements(List<MyAppInfo> listElems, final MyFilterDialog.FilterParameters filterParameters, Context appContext)
	{
		// The sort key is read from the default shared preferences on each call. The single "now"
		// below keeps the frequency comparisons consistent across the whole sort.
		final ListSorting appListSorting = SettingsActivity.getPref_appListSorting(PreferenceManager.getDefaultSharedPreferences(appContext));
		
		final Calendar now = Calendar.getInstance();
        Collections.sort(listElems, new Comparator<MyAppInfo>() {
			public int compare(MyAppInfo a1, MyAppInfo a2) {
				final int ret;
				switch(appListSorting)
				{
				case BY_APP_NAME:              ret = compareByName(a1, a2); break;
				case BY_BACKUP_DATE:           ret = compareByBackupDate(a1, a2, filterParameters); break;
				case BY_BACKUP_FREQ:           ret = compareByBackupFrequency(a1, a2, now, filterParameters); break;
				case BY_INSTALL_DATE:          ret = compareByInstallDate(a1, a2); break;
				case BY_APP_PLUS_DATA_SIZE:    ret = compareByAppPlusDataSize(a1, a2); break;
				default: 
					// Reached only if a new ListSorting value is added without a case here.
					throw new RuntimeException();
				}
				return ret;
			}
		});
	}
	
	private static int compareByAppPlusDataSize(final MyAppInfo a1, final MyAppInfo a2) {
		// Largest total size first. Apps whose sizes were never loaded get Long.MIN_VALUE and sort
		// last, and equal sizes fall back to the name order.
		long val_1 = a1.sizeInfo!=null ? a1.sizeInfo.total_size : Long.MIN_VALUE;
		long val_2 = a2.sizeInfo!=null ? a2.sizeInfo.total_size : Long.MIN_VALUE;
		return val_1 != val_2 ? (val_2>val_1 ? 1 : -1) : compareByName(a1,a2);
	}

	private static int compareByInstallDate(final MyAppInfo a1, final MyAppInfo a2) {
		// The data folder's last-modified time stands in for the install date, newest first.
		// Uninstalled and system apps get Long.MIN_VALUE and sort last. A missing folder gives 0,
		// which sorts after real times but before those apps.
		long ts_1 = a1.appExists() && a1.isUserApp() ? new File(SystemInfo.getDataDir()+a1.packageName).lastModified() : Long.MIN_VALUE;
		long ts_2 = a2.appExists() && a2.isUserApp() ? new File(SystemInfo.getDataDir()+a2.packageName).lastModified() : Long.MIN_VALUE;
		return ts_1!=ts_2 ? (ts_2>ts_1 ? 1 : -1) : compareByName(a1,a2);  
	}

	/**
	 * Only backups matching the platform filter are counted, in the archive map's iteration order.
	 * If either app has none, the backup-date order decides.
	 */
	private static int compareByBackupFrequency(final MyAppInfo a1, final MyAppInfo a2, Calendar now, final MyFilterDialog.FilterParameters filterParameters) {
		final List<Calendar> l1 = new ArrayList<>();
		final SortedMap<Calendar, BackupArchives.ArchiveEntry> archivesForPackage1 = BackupArchives.getArchiveFilesForPackage( a1.packageName );
		for (final Map.Entry<Calendar, BackupArchives.ArchiveEntry> e : archivesForPackage1.entrySet()) {
			if (MyFilterDialog.archiveEntryMatchesPlatform(e.getValue(),filterParameters))
				l1.add(e.getKey());
		}
		final List<Calendar> l2 = new ArrayList<>();

		final SortedMap<Calendar, BackupArchives.ArchiveEntry> archivesForPackage2 = BackupArchives.getArchiveFilesForPackage( a2.packageName );
		for (final Map.Entry<Calendar, BackupArchives.ArchiveEntry> e : archivesForPackage2.entrySet()) {
			if (MyFilterDialog.archiveEntryMatchesPlatform(e.getValue(),filterParameters))
				l2.add(e.getKey());
		}

		final int size1 = l1.size();
		final int size2 = l2.size();
		final int ret;
		if (size1 == 0 || size2 == 0)
			ret = compareByBackupDate(a1, a2, filterParameters);
		else {
			int nbrOfBackups1 = Math.min(MAX_BACKUPS_FOR_FREQ_CALC,size1);
			int nbrOfBackups2 = Math.min(MAX_BACKUPS_FOR_FREQ_CALC,size2);
			Iterator<Calendar> it1 = l1.iterator();
			Iterator<Calendar> it2 = l2.iterator();
			// Skips size-n entries, so the next() below gives the n-th entry counted from the end.
			// When keys ascend by date, this is the oldest of the last three backups.
			for(int i=nbrOfBackups1;i<size1;i++) {
				it1.next();			
			}
			for(int i=nbrOfBackups2;i<size2;i++) {
				it2.next();
			}
			long nowMillis = now.getTimeInMillis();
			// Compares average gaps (now - t)/n by cross-multiplying, which avoids division.
			// Example: a1 has 3 backups, the third-newest 30 days ago, giving a 10-day average. a2
			// has 1 backup 5 days ago. val_1 = 1*30 and val_2 = 3*5, so a1 sorts after a2, and
			// more frequently backed-up apps come first.
			long val_1 = nbrOfBackups2 * (nowMillis-it1.next().getTimeInMillis()); 
			long val_2 = nbrOfBackups1 * (nowMillis-it2.next().getTimeInMillis());
			ret = val_1 != val_2 ? (val_1>val_2 ? 1 : -1) : compareByName(a1,a2);
		}
		return ret;
	}
	
	private static int compareByBackupDate(final MyAppInfo a1, final MyAppInfo a2, final MyFilterDialog.FilterParameters currentFilterParams)
	{
        final SortedMap<Calendar, BackupArchives.ArchiveEntry> archivesForPackage1 = BackupArchives.getArchiveFilesForPackage( a1.packageName );
        final SortedMap<Calendar, BackupArchives.ArchiveEntry> archivesForPackage2 = BackupArchives.getArchiveFilesForPackage( a2.packageName );

        final Calendar lastCal1 = MyFilterDialog.getLatestDateForPlatform(archivesForPackage1, currentFilterParams);
        final Calendar lastCal2 = MyFilterDialog.getLatestDateForPlatform(archivesForPackage2, currentFilterParams);
        final boolean noBackup1 = lastCal1 == null;
        final boolean noBackup2 = lastCal2 == null;
        
        // Newest latest-backup first. An app without a matching backup sorts after one with a
        // backup, and two without backups are ordered by name.
        return (!noBackup1 && !noBackup2) ? lastCal2.compareTo(lastCal1) : (noBackup1 && noBackup2 ? compareByName(a1, a2) : (noBackup2 ? -1 : 1));
	}

	private static int compareByName(MyAppInfo a1, MyAppInfo a2) {
		final boolean exists1 = a1.appExistsOrIsVirtual();
		final boolean exists2 = a2.appExistsOrIsVirtual();
		// Installed or virtual apps come before absent ones. Among present apps, those with
		// different foundInCache values are split with the true one placed later. Same-flag apps
		// and absent apps are then ordered by label or package name, ignoring case.
		return exists1 && exists2 ? (a1.foundInCache == a2.foundInCache ? a1.appGuiLabel.compareToIgnoreCase(a2.appGuiLabel) : (a1.foundInCache ? 1 : -1)) : (!exists1 && !exists2 ? a1.packageName.compareToIgnoreCase(a2.packageName) : (exists1 ? -1 : 1) );
	}
	
	// used by MyAppInfo.getDisplayInfo(...)
	private static final int COLOUR_APP_INSTALLED    = 0xFFFFFFFF;
	private static final int COLOUR_SYSTEM_APP       = 0xFFFF0000;
	private static final int COLOUR_INTERESTING_APP  = 0xFF00FF00;
	public MyAppDisplayInfo getDisplayInfo(final Context context) {
		final String label;
		final int colour;
		final boolean strikethru;
		
		if (appExists()) {
			label = this.appGuiLabel;
			boolean isInterestingApp = false;
			String lbl;
			// Each listed package gets a bracketed, localized tag before its label, such as "[tag]
			// Label", and the green colour.
			if (this.packageName.equals("com.android.providers.telephony")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.sms_mms_apn ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.contacts")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.contacts_calls ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.calendar")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.calendar ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.settings")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.settings ) + "] " + label;
			}
			else if (this.packageName.equals("com.htc.launcher") 
					|| this.packageName.equals("com.android.launcher")
					|| this.packageName.equals("com.android.launcher2")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.desktop ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.settings")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.wallpaper_settings ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.browser")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.bookmarks ) + "] " + label;
			}
			else if (this.packageName.equals("com.htc.android.htcime")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.htc_user_dict ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.userdictionary")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.user_dict ) + "] " + label;
			}
			else if (this.packageName.equals("com.htc.android.worldclock")
					|| this.packageName.equals("com.android.deskclock")
					|| this.packageName.equals("com.google.android.deskclock")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.alarms ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.subscribedfeeds") && !isAtLeastEclair()) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.accounts ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.providers.media")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.playlists ) + "] " + label;
			}
			else if (this.packageName.equals("com.htc.dcs.service.stock")) {
				isInterestingApp = true;
				lbl = "[" + context.getString( R.string.stocks ) + "] " + label;
			}
			else if (this.packageName.equals("com.android.phone")) {
				isInterestingApp = true;
				lbl = "[" + context.getString(R.string.voicemail) + "] " + label;
			}
			else if (this.packageName.equals("com.android.mms")) {
				isInterestingApp = true;
				lbl = "[" + context.getString(R.string.sms_mms_prefs) + "] " + label;
			}
			else if (this.packageName.equals("com.google.android.camera")) {
				isInterestingApp = true;
				lbl = "[" + context.getString(R.string.camera_prefs) + "] " + label;
			}
			else if (this.packageName.equals("com.htc.android.mail")) {
				isInterestingApp = true;
				lbl = "[" + context.getString(R.string.email_account_settings) + "] " + label;
			}
			else if (this.packageName.equals("com.cyanogenmod.cmparts")) {
				isInterestingApp = true;
				lbl = "[" + context.getString(R.string.cyanogenmod_cmparts_settings) + "] " + label;
			}
			else
				lbl = label;

			final boolean isSystemApp = this.isSystemApp();
			
			strikethru = false;
			// The interesting-app colour wins over the system colour, so a tagged system provider
			// shows green, not red.
			colour = isInterestingApp ? COLOUR_INTERESTING_APP : ( isSystemApp ? COLOUR_SYSTEM_APP : COLOUR_APP_INSTALLED );
			return new MyAppDisplayInfo(lbl,colour,strikethru);
		}
		else {
			// appIsVirtual is false in this class, so this branch runs only when an override
			// returns true.
			if (appIsVirtual()) {
				label=appGuiLabel;
				strikethru=false;
				colour=COLOUR_INTERESTING_APP;
			}
			else {
				label=appGuiLabel;
				strikethru=true;
				// Uninstalled apps are shown greyed and struck through with their stored label.
				colour=COLOUR_UNINSTALLED_APP;
			}
		}
		return new MyAppDisplayInfo(label,colour,strikethru);
	}

	
	public void applyAppIcon(final ImageView img_icon)
	{
		img_icon.setImageDrawable(appIcon);
	}

	/**
	 * Lists the paths to archive for one app. The two flags record whether the Samsung database
	 * and prefs folders were included.
	 */
	public static final class ElementsToBackup {
		public final String[] elements;
		public final boolean includesSamsungDbData;
		public final boolean includesSamsungPrefsData;
		public ElementsToBackup(String[] elements) {
			this.elements = elements;
			this.includesSamsungDbData = false;
			this.includesSamsungPrefsData = false;
		}
		public ElementsToBackup(String[] elements, boolean includesSamsungDbData, boolean includesSamsungPrefsData) {
			this.elements = elements;
			this.includesSamsungDbData = includesSamsungDbData;
			this.includesSamsungPrefsData = includesSamsungPrefsData;
		}
	}
	
	public ElementsToBackup getElementsToBackup()
	{
		// The app's data folder with "/." appended is always the first element.
		final String element = SystemInfo.getDataDir() + this.packageName + "/.";
		List<String> elements = new ArrayList<>();
		elements.add(element);
		boolean includesSamsungDbData = false;
		// Each Samsung folder is added only when its device flag is set and the folder exists for
		// this package. The matching flag is set only in that case.
		if(MainActivity.HAS_SAMSUNG_DBDATA) {
			final String samsungElement = SystemInfo.getSamsungDatabaseDir() + this.packageName;
			if(new File(samsungElement).exists()) {
				elements.add(samsungElement);
				includesSamsungDbData = true;
			}
		}
		boolean includesSamsungPrefsData = false;
		if(MainActivity.HAS_SAMSUNG_PREFSDATA) {
			final String samsungElement = SystemInfo.getSamsungPrefsDir() + this.packageName;
			if(new File(samsungElement).exists()) {
				elements.add(samsungElement);
				includesSamsungPrefsData = true;
			}
		}
		return new ElementsToBackup(elements.toArray(new String[elements.size()]),includesSamsungDbData,includesSamsungPrefsData);
	}

	public int getUID()
	{
		// Needs an installed app, since it reads pkgInfo directly.
		assert appExists();
		return pkgInfo.applicationInfo.uid;
	}

	public boolean isSystemApp()
	{
		//		0x00000001   System app flag
		//		0x00000080   Updated system app flag
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
	public boolean isUpdatedSystemApp()
	{
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
	}
	
	public void clearUpdatedFlagOnSystemApp()
	{
		// Changes only this cached flag copy. isUpdatedSystemApp then returns false, and
		// getApkPath_userOrSystem switches to the system lookup.
		pkgInfo.applicationInfo.flags &= ~ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
	}
	
	/**
	 * Needs pkgInfo, because it is defined as the negation of isSystemApp.
	 */
	public boolean isUserApp()
	{
		return !isSystemApp();
	}
	
	public SizeInfo sizeInfo;

	/**
	 * total_size is fixed at construction as apk_size + data_size, and is what the size sort
	 * compares.
	 */
	public static final class SizeInfo
	{
		public final long apk_size;
		public final long data_size;
		public final long total_size;
		public SizeInfo(final long apk_size, final long data_size)
		{
			super();
			this.apk_size = apk_size;
			this.data_size = data_size;
			this.total_size = apk_size + data_size;
		}
	}
	
	public boolean appExists()
	{
		return pkgInfo != null;
	}

	/**
	 * Always false here; appExistsOrIsVirtual and getDisplayInfo consult it.
	 */
	public boolean appIsVirtual()
	{
		return false;
	}
	
	public boolean appExistsOrIsVirtual()
	{
		return appExists() || appIsVirtual();
	}
	
	public boolean isAppDisabled() {
		return isAppDisabled;
	}
	
	public String getDataDir() {
		return SystemInfo.getDataDir()+packageName;
	}

	public Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage( packageName );
	}

	public void loadSizeInformation()
	{
		// Sizes are computed once and then kept. Later calls do nothing while sizeInfo is set.
		if (sizeInfo == null)
		{
			final long apk_size;
			if (appExists())
			{
				// An uninstalled app, or one whose APK path cannot be found, gets an APK size of
				// 0, while its data size is still measured.
				String theApkPath = AppSizeHelper.getApkPath_for_anyInstalledApp(this);
				if (theApkPath != null)
					apk_size = AppSizeHelper.getAppSize(theApkPath);
				else
					apk_size = 0L;
			}
			else
				apk_size = 0L;
			final long data_size = AppSizeHelper.getAppDataSize(this);
			sizeInfo = new SizeInfo( apk_size, data_size );
		}
	}
	
	/**
	 * Loads package data immediately, so appExists is meaningful right after construction.
	 */
	public MyAppInfo(String packageName, Boolean foundInCache, final PackageManager pm)
	{
		super(packageName);
		this.foundInCache=foundInCache;
		loadPackageInfo(pm);
	}
	
	public boolean isAppStoredExternally() {
		// Only installed user apps are checked. True means the APK was found in a location the
		// search marks as SD card.
		if(appExists() && isUserApp()) {
			final ApkPathInfo apkPathInfo = getApkPath( null );
			if (apkPathInfo!=null && apkPathInfo.isOnSdCard)
				return true;
		}
		return false;
	}
}
