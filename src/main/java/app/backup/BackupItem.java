/*
 * A list entry for one backup: its kind, its byte size and its label, plus a user-set name that
 * replaces the label when the entry is shown.
 */
package app.backup;

public final class BackupItem extends ListItem {

    public static enum BackupKind {
        TITANIUM_BACKUP,
        APPS_FOLDER_ORGANIZER
    }
    
    public final BackupKind type;
    public final long size;
    public String name, customName;
    /**
     * position and selected are skipped by Java serialization, unlike the other fields.
     */
    public transient int position;
    public transient boolean selected;
    
    public BackupItem(BackupKind btype, long length, String label, int pos) {
        type = btype;
        size = length;
        name = label;
        customName = null;
        position = pos;
        selected = false;
    }

    @Override
    public final String toString() {
        if (customName != null)
            return customName;
        else
            return name;
    }

    @Override
    public final long getSize() {
        return size;
    }
    
}
