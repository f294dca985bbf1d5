/*
 * Shows how full one storage area is, and lists which storage areas can be read at all. Each
 * StorageType maps to a mount path and a localized label through two switch helpers. Their boolean
 * flag chooses between display mode, used by a view instance, and listing mode, used by
 * getAvailableStorages. StatFs figures are read into StorageStats, and a path whose stats cannot
 * be read or that reports zero blocks counts as absent. refresh fills the progress bar and text
 * views from those figures, or hides the root view when the path is absent.
 */
package app.backup;

import android.content.Context;
import android.os.StatFs;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.util.HashMap;

public final class StorageUsageView
{
    public static enum StorageType
    {
        SYSTEM,
        INTERNAL,
        SAMSUNG_DBDATA,
        INT_EMMC_CARD,
        SD_CARD,
        SD_CARD_EXT234,
        SAMSUNG_EXT_SD_CARD,
        ADOPTED_STORAGE,
    }
    
    public static final class StorageEntry
    {
        public final String path;
        public final String label;
        public StorageEntry(String path, String label)
        {
            this.path = path;
            this.label = label;
        }
    }
    
    /**
     * All counts are in StatFs blocks; multiply by blockSize to get bytes. usedBlocks is
     * blockCount minus freeBlocks.
     */
    public static final class StorageStats
    {
        public final int blockSize;
        public final int blockCount;
        public final int usedBlocks;
        public final int freeBlocks;
        public StorageStats(int blockSize, int blockCount, int usedBlocks, int freeBlocks)
        {
            this.blockSize = blockSize;
            this.blockCount = blockCount;
            this.usedBlocks = usedBlocks;
            this.freeBlocks = freeBlocks;
        }
    }
    
    private final ProgressBar progressBar;
    private final TextView labelView;
    private final TextView sizeView;
    private final View rootView;
    private final StorageType type;    
    private final String path;
    private final Context context;
    
    /**
     * The path is resolved once here in display mode (returnNullToIgnore false) and kept, while
     * the label is looked up again on every refresh.
     */
    public StorageUsageView(StorageType type, View root, Context ctx)
    {
        this.path = pathFor(type, false);
        this.type = type;
        rootView = root;
        progressBar = (ProgressBar)rootView.findViewById(R.id.titaniumbackup_storageview_progressbar);
        labelView = (TextView)rootView.findViewById(R.id.titaniumbackup_storageview_label);
        sizeView = (TextView)rootView.findViewById(R.id.titaniumbackup_storageview_size);
        context = ctx;
    }
    
    /**
     * With returnNullToIgnore true, SYSTEM and SAMSUNG_DBDATA give null, and INTERNAL gives the
     * external storage path only when that storage is emulated. With the flag false, those three
     * give their fixed paths. The remaining types ignore the flag.
     */
    private static String pathFor(StorageType type, boolean returnNullToIgnore)
    {
        String path;
        switch(type) {
            case SYSTEM:
                path = returnNullToIgnore ? null : StoragePaths.systemPath;
                break;
            case INTERNAL:
                if(returnNullToIgnore) path = AppContext.isExternalStorageEmulated ? StorageUtils.getExternalStorageFile().getAbsolutePath() : null;
                else path = StoragePaths.dataDirectoryPath;
                break;
            case SAMSUNG_DBDATA:
                path = returnNullToIgnore ? null : StoragePaths.trimLastChar("/dbdata/");
                break;
            case INT_EMMC_CARD:
                File eMMC = StorageUtils.getEmmcMount();
                path = (eMMC!=null) ? eMMC.getAbsolutePath() : null;
                break;
            case SD_CARD:
                // When external storage is emulated, its directory is reported under INTERNAL in
                // listing mode, so SD_CARD yields null then and the same directory is not listed
                // twice.
                path = AppContext.isExternalStorageEmulated ? null : StorageUtils.getExternalStorageFile().getAbsolutePath();
                break;
            case SD_CARD_EXT234:
                path = StorageUtils.getApps2SdPath();
                if(path == null) path = null;
                break;
            case SAMSUNG_EXT_SD_CARD:
                File otherSdcard = StorageUtils.findSdCardMount();
                path = (otherSdcard!=null) ? otherSdcard.getAbsolutePath() : null;
                break;
            case ADOPTED_STORAGE:
                path = StorageUtils.hasAdoptedStorage() ? StorageUtils.getExpandedUserPaths()[0] : null;
                break;
            // This is unreachable while every constant has a case; a new StorageType added without
            // one throws here.
            default:
                throw new RuntimeException();
        }
        return path;
    }
    
    /**
     * In display mode the INTERNAL label becomes the internal label plus "+" plus the sdcard label
     * when external storage is emulated. In listing mode INTERNAL stands for that emulated card
     * alone, so it gets just the sdcard label.
     */
    private static String labelFor(StorageType type, boolean returnNullToIgnore, Context context)
    {
        String label;
        switch(type) {
            case SYSTEM:
                label = context.getString(R.string.titaniumbackup_storageview_system_label);
                break;
            case INTERNAL:
                if(returnNullToIgnore) label = context.getString(R.string.titaniumbackup_storageview_sdcard_label);
                else label = context.getString(R.string.titaniumbackup_storageview_internal_label) + (AppContext.isExternalStorageEmulated ? ("+" + context.getString(R.string.titaniumbackup_storageview_sdcard_label)) : "");
                break;
            case SAMSUNG_DBDATA:
                label = context.getString(R.string.titaniumbackup_storageview_dbdata_label);
                break;
            case INT_EMMC_CARD:
                label = context.getString(R.string.titaniumbackup_storageview_internalmmc_label);
                break;
            case SD_CARD:
                label = context.getString(AppEntry.isExternalStorageRemovable() ? R.string.titaniumbackup_storageview_removable_sdcard_label : R.string.titaniumbackup_storageview_sdcard_label);
                break;
            case SD_CARD_EXT234:
                label = context.getString(R.string.titaniumbackup_storageview_sdcard2_label);
                break;
            case SAMSUNG_EXT_SD_CARD:
                label = context.getString(R.string.titaniumbackup_storageview_sdcard3_label);
                break;
            case ADOPTED_STORAGE:
                label = context.getString(R.string.titaniumbackup_sdcard_internalmode_requested_label);
                break;
            default:
                throw new RuntimeException();
        }
        return label;
    }

    /**
     * Tries every StorageType in listing mode and keeps only those whose path yields stats.
     * Entries are keyed by type and labelled through the application context. The HashMap does not
     * keep enum order.
     */
    public static HashMap<StorageType, StorageEntry> getAvailableStorages(boolean withFriendlyNames)
    {
        HashMap<StorageType, StorageEntry> map = new HashMap<StorageType, StorageEntry>();
        
        for(StorageType t : StorageType.values()) {
            String path = pathFor(t, true);
            if(getStats(path) != null) map.put(t, new StorageEntry(path, labelFor(t, true, AppContext.appContext)));
        }
        
        return map;
    }
    
    /**
     * Returns null for a null path, for a path StatFs rejects with IllegalArgumentException, and
     * for a filesystem reporting zero blocks, so callers treat all three alike as unavailable.
     */
    private static StorageStats getStats(String path)
    {
        if(path == null) return null;
        try {
            StatFs stat = new StatFs(path);
            int freeSize = stat.getFreeBlocks();
            int usedSize = stat.getBlockCount() - freeSize;
            int totalBlocks = stat.getBlockCount();
            // Throwing here routes a zero-size filesystem through the same catch as an invalid
            // path.
            if(totalBlocks == 0) throw new IllegalArgumentException();
            return new StorageStats(stat.getBlockSize(), totalBlocks, usedSize, freeSize);
        } catch(IllegalArgumentException e) {
            return null;
        }
    }

    public final void refresh()
    {
        String label = labelFor(type, false, context);
        StorageStats stats = getStats(path);
        if(stats != null) {
            labelView.setText(label + ":");
            // Casting to long before multiplying keeps byte totals from overflowing int: 1,000,000
            // blocks of 4096 bytes is 4,096,000,000, which is above Integer.MAX_VALUE.
            sizeView.setText(context.getString(R.string.titaniumbackup_storageview_disk_sizes, 
                    FileSizeFormatter.formatSize((long)stats.blockCount * stats.blockSize, false),
                    FileSizeFormatter.formatSize((long)stats.freeBlocks * stats.blockSize, false)));
            // The bar works in blocks, so no byte conversion is needed; for example, max 1000 with
            // progress 250 shows a quarter full.
            progressBar.setMax(stats.blockCount);
            progressBar.setProgress(stats.usedBlocks);
            rootView.setVisibility(View.VISIBLE);
        } else rootView.setVisibility(View.GONE);
    }
}
