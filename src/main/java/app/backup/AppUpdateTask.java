/*
 * Captures a list row's entry, view, holder and sort order at bind time and, when asked, builds
 * the Runnable that completes the row. create() first checks that the view still shows the same
 * package. It then reads the package's archive records and finds the last key matching the current
 * filter. From these it builds the backup-count text, a summary and typeface chosen by sort order,
 * and the backup icon, and hands them all to AppUpdateRunnable.
 */
package app.backup;

import android.graphics.Typeface;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.SortedMap;

final class AppUpdateTask implements ViewTaskRunner.RunnableFactory {
    /**
     * Date-view visibility chosen during bind, kept with the task that is passed to
     * AppUpdateRunnable.
     */
    final int visibility;
    private AppListAdapter2 adapter;
    final AppEntry item;
    final MainActivity.ItemHolder holder;
    private AppEntry.SortOrder sourceType;
    final View view;

    AppUpdateTask(AppListAdapter2 adpt, AppEntry entry, View v,
                         AppEntry.SortOrder src, int vis, MainActivity.ItemHolder h) {
        this.adapter = adpt;
        this.item = entry;
        this.view = v;
        this.sourceType = src;
        this.visibility = vis;
        this.holder = h;
    }

    @Override
    public final Runnable create() {
        // the view has been recycled for another package meanwhile
        if (!this.item.packageName.equals(((MainActivity.ItemHolder) this.view.getTag()).packageName)) {
            // Returning null yields no update for a row that now shows a different package.
            return null;
        }
        final SortedMap<Long, ArchiveCache.ArchiveEntry> records = ArchiveCache.getArchives(this.item.packageName);
        // The key is formatted as a date below; when it is null, the no-match text and icon are
        // chosen instead.
        Long lastMatchingKey = FilterDialog.findLastMatchingKey(records, MainActivity.currentFilter);
        String findStringAndFormat;
        if (records.isEmpty()) {
            findStringAndFormat = this.adapter.activity.getString(2131165297);
        } else {
            int size = records.size();
            // A single record uses a singular string, and any other count is formatted into the
            // plural string; for example, 3 records gives that string with 3. The trailing space
            // separates it from the part appended next.
            findStringAndFormat = new StringBuilder().append((size == 1 ? this.adapter.activity.getString(2131165478) : this.adapter.activity.getString(2131165477, new Object[]{Integer.valueOf(size)}))).append(" ").toString();
            if (lastMatchingKey != null) {
                findStringAndFormat = new StringBuilder().append(findStringAndFormat).append(this.adapter.activity.getString(2131165479, new Object[]{DateTimeFormatter.formatDateTime(lastMatchingKey.longValue())})).toString();
            } else {
                findStringAndFormat = new StringBuilder().append(findStringAndFormat).append(this.adapter.activity.getString(2131165729)).toString();
            }
        }
        String summaryText = null;
        Typeface typeface = null;
        // For the other sort orders, summaryText and typeface stay null.
        switch (this.sourceType) {
            case BY_INSTALL_DATE:
                // Install and update dates need packageInfo and API level 9 or above; otherwise
                // the same fallback string is shown with the default face.
                if (!(this.item.packageInfo == null || AppContext.sdkVersion < 9)) {
                    summaryText = this.adapter.activity.getString(2131166042, new Object[]{DateTimeFormatter.formatDateTime(PlatformApi.PackageInfo_firstInstallTime(this.item.packageInfo))});
                    typeface = Typeface.DEFAULT;
                    break;
                }
                summaryText = this.adapter.activity.getString(2131166044);
                typeface = Typeface.DEFAULT;
                break;
            case BY_LAST_UPDATE_TIME:
                if (!(this.item.packageInfo == null || AppContext.sdkVersion < 9)) {
                    summaryText = this.adapter.activity.getString(2131166043, new Object[]{DateTimeFormatter.formatDateTime(PlatformApi.PackageInfo_lastUpdateTime(this.item.packageInfo))});
                    typeface = Typeface.DEFAULT;
                    break;
                }
                summaryText = this.adapter.activity.getString(2131166044);
                typeface = Typeface.DEFAULT;
                break;
            case BY_APP_PLUS_DATA_SIZE:
                // App and data sizes are each formatted and joined as app / data.
                summaryText = new StringBuilder().append(this.adapter.activity.getString(2131165644, new Object[]{FileSizeFormatter.formatSize(this.item.sizes.appSize, true)})).append(" / ").append(this.adapter.activity.getString(2131165645, new Object[]{FileSizeFormatter.formatSize(this.item.sizes.dataSize, true)})).toString();
                typeface = Typeface.DEFAULT;
                break;
            case BY_DATA_LAST_MODIFIED:
                if (this.item.backupDate != null) {
                    summaryText = this.adapter.activity.getString(2131165762, new Object[]{DateTimeFormatter.formatDateTime(this.item.backupDate.longValue())});
                    // The bold face marks an entry for which isLatestBackup returns false against
                    // these records.
                    typeface = MainActivity.isLatestBackup(this.item, records) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
                    break;
                }
                summaryText = this.adapter.activity.getString(2131165302);
                typeface = Typeface.DEFAULT;
                break;
        }
        // Without a matching record a fixed icon resource is used; otherwise the icon is chosen
        // from the record stored under that key.
        int defaultBackupIconResource = lastMatchingKey == null ? 2130837575 : MainActivity.backupIconFor(this.item, (ArchiveCache.ArchiveEntry) records.get(lastMatchingKey));
        return new AppUpdateRunnable(this, summaryText, typeface, findStringAndFormat, this.item.getIcon(false, this.adapter.activity), defaultBackupIconResource);
    }
}
