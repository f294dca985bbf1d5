package app.backup;

import android.util.Log;

import java.util.HashSet;

/** <p> Packages that are never offered in the apps list, including the DocumentsProvider
        hosting a non-local backup location. */
public final class BackupExclusions {
    // Debug.
    private static final String logTag = BackupExclusions.class.getName();
    
    /** @return All packages excluded from the apps list (built once and cached). */
    public static HashSet getExcludedApps() {
        if(excludedApps == null) {
            HashSet apps = new HashSet();
            
            apps.add("com.example.TitaniumBackup");
            apps.add("org.zenthought.android.su");
            apps.add("com.noshufou.android.su");
            apps.add("eu.chainfire.supersu");
            apps.add("com.example.MarketUpdateHelper");
            apps.add("com.example.TitaniumBackupAddon");
            
            StorageFile backupFolder = ArchiveCache.getBackupFolder();
            if(backupFolder != null && !backupFolder.isLocalFile()) {
                String backupFolderProvider = backupFolder.getDocumentsProvider();
                
                if(backupFolderProvider == null) {
                    backupFolderProvider = "com.android.externalstorage"; // Assume SD card.
                    Log.w(logTag, "Failed to identify backup location's DocumentsProvider => assuming external storage provider \"" + backupFolderProvider + "\".");
                }
                
                Log.i(logTag, "Excluding \"" + backupFolderProvider +"\" DocumentsProvider from apps list.");
                
                apps.add(backupFolderProvider);
            }
            
            excludedApps = apps;
        }
        
        return excludedApps;
    }
    
    /** Resets the cached exclusion list. */
    public static void clearExcludedApps() {
        excludedApps = null;
    }
    
    private static HashSet excludedApps = null;
}
