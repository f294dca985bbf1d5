/*
 * Scan callback that keeps cache entries worth integrating into the ROM. The source must be an
 * existing .apk on a system app path that is not in the overridden set, and the entry itself must
 * not be a symlink. Kept entries map cache path to source path and add their disk usage to the
 * shared one-element total.
 */
package app.backup;

import java.util.Map;
import java.util.Set;

final class IntegrableCollector implements PathUtils.OdexCallback {

	private Set knownApps;
	private long sizeTotal[];
	private Map results;
	private IntegrableScanThread scanThread;

	IntegrableCollector(final IntegrableScanThread scanThread,
		final Set knownApps,
		final long sizeTotal[],
		final Map results) {
		this.scanThread = scanThread; // Not used
		this.knownApps = knownApps;
		this.sizeTotal = sizeTotal;
		this.results = results;
	}

	public final void onFileFound(String cachePath, String dexInPath) {

		// <editor-fold defaultstate="collapsed" desc="Check if source file exists; if so, filter if non-system app or matching app being updated">
		final boolean preRemovalCondition =
			(dexInPath != null &&
				BackupOps.isSystemAppPath(dexInPath) && dexInPath.endsWith(".apk") &&
			ShellUtils.pathExists(dexInPath) &&
			!knownApps.contains(dexInPath));
		// </editor-fold>

		if (preRemovalCondition) {

			if (ShellUtils.getLinkTarget(cachePath) == null) {
				Long csize = ShellUtils.diskUsage(cachePath);
				// An unreadable size is skipped, but the entry is still kept.
				if (csize != null)
					sizeTotal[0] += csize;

				results.put(cachePath, dexInPath);
			}
		}
	}
}
