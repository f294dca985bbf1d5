/*
 * Background thread that collects, for each filter label group, the values found in backup archive
 * descriptors. It walks every archive under every name from ArchiveCache and reads the descriptor
 * property named "sys_" plus the group's property name. Each non-null value is put into the group
 * with a null view. When the walk ends, a ScanResultUpdater is posted to the handler to build the
 * checkboxes.
 */
package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import java.util.Iterator;

final class ScanThread extends Thread {
    final ScanButtonClickListener owner;
    private Handler handler;
    final ProgressDialog dialog;

    ScanThread(ScanButtonClickListener scanButtonClickListener, Handler handler, ProgressDialog progressDialog) {
        this.owner = scanButtonClickListener;
        this.handler = handler;
        this.dialog = progressDialog;
    }

    @Override
    public final void run() {
        Iterator groups;
        FilterDialog.LabelGroup group;
        for (String archiveNames : ArchiveCache.getArchiveNames())
            for (ArchiveCache.ArchiveEntry archiveEntry : ArchiveCache.getArchives(archiveNames).values()) {
                PropertyCache descriptor = ArchiveCache.getDescriptor(archiveEntry);
                // Archives without a descriptor are skipped.
                if (descriptor != null) {
                    groups = this.owner.owner.labelGroups.iterator();
                    while (groups.hasNext()) {
                        group = (FilterDialog.LabelGroup) groups.next();
                        String value = descriptor.getValue("sys_" + group.propertyName);
                        // A value found in several archives stays a single key; later puts only
                        // overwrite the null view.
                        if (value != null)
                            group.put(value, null);
                    }

                }
            }

        this.handler.post(new ScanResultUpdater(this));
    }
}
