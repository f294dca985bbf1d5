/*
 * Runnable that closes the loader's progress dialog, then shows the package list for the loaded
 * package names and map, using the loader's activity and backup URI.
 */
package app.backup;

import java.util.Map;
import java.util.Set;

final class RemoveSelectedTask implements Runnable {
    private PackageListLoader loader;
    private Map packageMap;
    private Set packageNames;

    RemoveSelectedTask(final PackageListLoader loader, final Set packageNames, final Map packageMap) {
        this.loader = loader;
        this.packageNames = packageNames;
        this.packageMap = packageMap;
    }

    @Override
    public final void run() {
        this.loader.progressDialog.dismiss();
        BackupImportActivity.showPackageList(this.loader.activity, this.packageNames, this.packageMap, this.loader.backupUri);
    }
}
