/*
 * Represents one category of system settings, chosen by VirtualItemType, as an AppEntry whose
 * package name is a fixed prefix plus the enum name. Its label comes from a string resource or,
 * for the four XML types, from the matching ExtraInfo.DataType. getBackupFiles picks the on-device
 * paths for the type, switching between older and newer layouts by AppContext.sdkVersion, while
 * uid, icon and the APK and file lookups return fixed values. Only XML types are selectable or
 * report an ExtraInfo data type, because getXmlDataType returns null for every other type.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;

// / <summary>AppEntry subclass that represents a system data type folder
// instead of
// / a real application.</summary>
public final class VirtualBackupItem extends AppEntry {
	@Override
	public int getUid() {
		return 0;
	}

	@Override
	public Object getIcon(boolean internal, Context current) {
		// Returns the app's own icon resource id, boxed as Object, for every type; both arguments
		// are ignored.
		return com.pridatia.TitaniumBackup.R.drawable.icon;
	}

	/**
	 * A constant added here also needs a case in the constructor, whose default throws
	 * RuntimeException, and in getBackupFiles, whose default returns an empty list.
	 */
	public static enum VirtualItemType {
		WIFI_AP_LIST, COUNTRY_LANG_TZ, APP_WIDGETS, BLUETOOTH_PAIRINGS, ACCOUNTS, DATA_USAGE,
		WALLPAPER, XML_BOOKMARKS, XML_MESSAGES, XML_CALL_LOG, XML_WIFI_AP_LIST
	}

	/**
	 * Both directories hang off StoragePaths.dataDirectory and are used only to build the
	 * candidate paths in findWifiConfigPath.
	 */
	private static final String miscWifiDir = StoragePaths.dataDirectory + "misc/wifi/";
	private static final String wifiDir = StoragePaths.dataDirectory + "wifi/";
	private final VirtualItemType type;

	// Sets the label of the item from its type
	public VirtualBackupItem(VirtualItemType type, Context context) {
		// The package name repeats getVirtualPackageName's formula: type XML_CALL_LOG gives
		// com.example.virtual.XML_CALL_LOG, which isXmlPackage then recognises by its prefix.
		super("com.example." + "virtual" + "." + type.toString(), true, null);
		this.type = type;
		switch(type) {
			case WIFI_AP_LIST:
				this.name = this.label = context.getString(2131165454);
				break;
			case ACCOUNTS:
				this.name = this.label = context.getString(2131165564);
				break;
			case APP_WIDGETS:
				this.name = this.label = context.getString(2131165500);
				break;
			case COUNTRY_LANG_TZ:
				this.name = this.label = context.getString(2131165455);
				break;
			case BLUETOOTH_PAIRINGS:
				this.name = this.label = context.getString(2131165558);
				break;
			case DATA_USAGE:
				this.label = this.name = context.getString(2131166217);
				break;
			case WALLPAPER:
				this.label = this.name = context.getString(2131166218);
				break;
			case XML_BOOKMARKS:
			case XML_MESSAGES:
			case XML_CALL_LOG:
			case XML_WIFI_AP_LIST:
				// The four XML types take their label from the matching ExtraInfo.DataType's
				// getLabel.
				this.label = this.name = getXmlDataType(type).getLabel(context);
				break;
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * ACCOUNTS needs SDK 7 or later and DATA_USAGE SDK 14; XML types need their data type
	 * available and LicenseChecker initialized; every other type is always available.
	 */
	public static boolean isAvailable(VirtualItemType type) {
		switch(type) {
			case ACCOUNTS:
				return AppContext.sdkVersion >= 7;
			case DATA_USAGE:
				return AppContext.sdkVersion >= 14;
			case XML_BOOKMARKS:
			case XML_MESSAGES:
			case XML_CALL_LOG:
			case XML_WIFI_AP_LIST:
				return getXmlDataType(type).isAvailable(AppContext.appContext) && LicenseChecker.isInitialized();
			default:
				return true;
		}
	}

	public static String getVirtualPackageName(VirtualItemType type) {
		return "com.example." + "virtual" + "." + type.toString();
	}

	private static ExtraInfo.DataType getXmlDataType(VirtualItemType type) {
		switch(type) {
			case XML_BOOKMARKS:
				return ExtraInfo.DataType.BOOKMARKS;
			case XML_CALL_LOG:
				return ExtraInfo.DataType.CALL_LOG;
			case XML_MESSAGES:
				return ExtraInfo.DataType.MESSAGES;
			case XML_WIFI_AP_LIST:
				return ExtraInfo.DataType.WIFI_NETWORKS;
			default:
				return null;
		}
	}

	/**
	 * Tests only the prefix, so any name starting with com.example.virtual.XML_ matches, whether
	 * or not it belongs to an enum constant.
	 */
	public static boolean isXmlPackage(String packageName) {
		return packageName.startsWith("com.example." + "virtual" + "." + "XML_");
	}

	/**
	 * Keeps the first existing candidate in the order WifiConfigStore.xml, misc bcm_supp.conf,
	 * wifi bcm_supp.conf, wpa.conf; if none exists it returns misc/wifi/wpa_supplicant.conf
	 * unchecked, so the result may not exist.
	 */
	public static String findWifiConfigPath() {
		String s = miscWifiDir + "WifiConfigStore.xml";
		String s1 = miscWifiDir + "wpa_supplicant.conf";
		String s2 = miscWifiDir + "bcm_supp.conf";
		String s3 = wifiDir + "bcm_supp.conf";

		if(!ShellUtils.pathExists(s)) {
			if(ShellUtils.pathExists(s2)) {
				s = s2;
			} else if(ShellUtils.pathExists(s3)) {
				s = s3;
			} else if(ShellUtils.pathExists(miscWifiDir + "wpa.conf")) {
				s = miscWifiDir + "wpa.conf";
			} else {
				s = s1;
			}
		}
		return s;
	}

	// Returns the system files that hold the data of this item.
	@Override
	public AppEntry.BackupFiles getBackupFiles(boolean backup) {
		// The backup flag is not consulted, so backup and restore get the same path list; only the
		// WiFi and old widget paths are checked for existence.
		switch (this.type) {
			case WIFI_AP_LIST:
				String wifiConfig = VirtualBackupItem.findWifiConfigPath();
				return new AppEntry.BackupFiles(new String[]{wifiConfig});
			case COUNTRY_LANG_TZ:
				String country = StoragePaths.dataDirectory + "property/persist.sys.country";
				String language = StoragePaths.dataDirectory + "property/persist.sys.language";
				String localeVar = StoragePaths.dataDirectory + "property/persist.sys.localevar";
				String timeZone = StoragePaths.dataDirectory + "property/persist.sys.timezone";
				return new AppEntry.BackupFiles(new String[]{country, language, localeVar, timeZone});
			case APP_WIDGETS:
				String widgets;
				// From SDK 16 the file lives in user 0's directory under usersRoot; older releases
				// use systemRoot, replaced by the /dbdata copy when that partition flag is set and
				// the file exists there.
				if (AppContext.sdkVersion >= 16) {
					widgets = StoragePaths.usersRoot + "0/" + "appwidgets.xml";
				} else {
					widgets = StoragePaths.systemRoot + "appwidgets.xml";
					if (MainActivity.hasDbdataPartition) {
						File altWidgets = new File("/dbdata/databases/appwidgets.xml");
						if (altWidgets.exists()) {
							widgets = "/dbdata/databases/appwidgets.xml";
						}
					}
				}
				return new AppEntry.BackupFiles(new String[]{widgets});
			case BLUETOOTH_PAIRINGS:
				// SDK 17 and later list four individual Bluetooth files, while older releases hand
				// over the whole misc/bluetoothd directory as a single entry.
				if (AppContext.sdkVersion >= 17) {
					String btConfig = StoragePaths.dataDirectory + "misc/bluedroid/bt_config.xml";
					String btoppNames = StoragePaths.dataPath + "com.android.bluetooth/shared_prefs/btopp_names.xml";
					String messageAccessPerm = StoragePaths.dataPath + "com.android.bluetooth/shared_prefs/message_access_permission.xml";
					String phonebookAccessPerm = StoragePaths.dataPath + "com.android.bluetooth/shared_prefs/phonebook_access_permission.xml";
					return new AppEntry.BackupFiles(new String[]{btConfig, btoppNames,
							messageAccessPerm, phonebookAccessPerm});
				} else {
					String bluetoothDir = StoragePaths.dataDirectory + "misc/bluetoothd/";
					return new AppEntry.BackupFiles(new String[]{bluetoothDir});
				}
			case ACCOUNTS:
				String accountsDb;
				if (AppContext.sdkVersion >= 16) {
					accountsDb = StoragePaths.usersRoot + "0/" + "accounts.db";
				} else {
					accountsDb = StoragePaths.systemRoot + "accounts.db";
				}
				return new AppEntry.BackupFiles(new String[]{accountsDb});
			case DATA_USAGE:
				String netPolicy = StoragePaths.systemRoot + "netpolicy.xml";
				// netpolicy.xml is always included; SDK 16 adds the netstats directory, older
				// releases the three netstats .bin files instead.
				if (AppContext.sdkVersion >= 16) {
					String netStats = StoragePaths.systemRoot + "netstats";
					return new AppEntry.BackupFiles(new String[]{netPolicy, netStats});
				} else {
					String netStatsBin = StoragePaths.systemRoot + "netstats.bin";
					String netStatsUid = StoragePaths.systemRoot + "netstats_uid.bin";
					String netStatsXt = StoragePaths.systemRoot + "netstats_xt.bin";
					return new AppEntry.BackupFiles(new String[]{netPolicy, netStatsBin, netStatsUid, netStatsXt});
				}

			case WALLPAPER:
				String wallpaperPath;
				String wallpaperInfoPath;
				if (AppContext.sdkVersion >= 16) {
					wallpaperPath = StoragePaths.usersRoot + "0/" + "wallpaper";
					wallpaperInfoPath = StoragePaths.usersRoot + "0/" + "wallpaper_info.xml";
				} else {
					wallpaperPath = StoragePaths.dataDirectory +
							"data/" + "com.android.settings" + "/files/wallpaper";
					wallpaperInfoPath = StoragePaths.systemRoot + "wallpaper_info.xml";
				}
				return new AppEntry.BackupFiles(new String[]{wallpaperPath, wallpaperInfoPath});
			default:
				// Reached by the four XML types, which therefore return an empty file list.
				return new AppEntry.BackupFiles(new String[0]);
		}
	}

	@Override
	public final ExtraInfo.DataType getExtraInfo() {
		// Null for every non-XML type, as getXmlDataType has no mapping for them.
		return getXmlDataType(this.type);
	}

	@Override
	public final void refreshPackageInfo(PackageManager pm) {
	}

	@Override
	public final boolean isSelectable() {
		// True exactly for the four XML types.
		return getXmlDataType(this.type) != null;
	}

	@Override
	public final void updateLabel(PackageManager pm, SharedPreferences.Editor editor, Context context) {
	}

	@Override
	public final boolean isRestorable() {
		return true;
	}

	@Override
	public final boolean isSystemApp() {
		return true;
	}

	@Override
	public final ListMenu getInstalledApk(int index) {
		// The APK and backup-file lookups return null for every index, so callers get no ListMenu
		// for virtual items.
		return null;
	}

	@Override
	public final ListMenu getBackupFile(int index) {
		return null;
	}

	@Override
	public final ListMenu getBackupApk(int index) {
		return null;
	}
}
