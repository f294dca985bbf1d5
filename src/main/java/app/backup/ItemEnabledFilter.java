/*
 * Decides whether a menu item's flags allow it to be enabled, using two values captured once at
 * construction.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class ItemEnabledFilter implements ListMenu.MenuItem2.ItemFilter
{
    private final boolean debugEnabled = MainActivity.DEBUG;
    /**
     * Evaluated once, so a backup folder set up after construction is not seen by this instance.
     */
    private final boolean hasKey = ArchiveCache.getBackupFolder() != null;

    // Flag bit 1 needs working root tools, bit 2 a backup folder.
    @Override
    public final boolean isEnabled(int flags)
    {
        // Each set bit ANDs in its own check, so flags 0 always returns true, and flags 3 with
        // debug on but no backup folder returns false.
        boolean enabled = true;

        if ((flags & 1) != 0)
        {
            enabled &= this.debugEnabled;
        }

        if ((flags & 2) != 0)
        {
            enabled &= this.hasKey;
        }

        return enabled;
    }
}
