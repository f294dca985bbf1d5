package app.backup;

import java.util.ArrayList;
import java.util.Set;

final class UnneededCollector implements PathUtils.OdexCallback {

	private Set knownApps;
	private long sizeTotal[];
	private ArrayList results;
	private UnneededScanThread scanThread;

	UnneededCollector(final UnneededScanThread scanThread,
		final Set knownApp,
		final long sizeTotal[],
		final ArrayList results) {
		this.scanThread = scanThread; // Not used
		knownApps = knownApp;
		this.sizeTotal = sizeTotal;
		this.results = results;
	}

	/**
	 * An entry is unneeded if its source is missing or unresolvable, or if the source is an
	 * overridden system app in knownApps. From Lollipop on, boot.art and boot.oat have no source
	 * path, so they are kept.
	 */
	public final void onFileFound(final String cachePath, final String dexInPath) {

		// <editor-fold defaultstate="collapsed" desc="Unneeded if the source file is gone, or if it belongs to an app being updated">
		final boolean preRemovalCondition =
			!((dexInPath != null && ShellUtils.pathExists(dexInPath)) ||
			(AppEntry.isLollipopOrLater() && (cachePath.endsWith("/system@framework@boot.art") ||
			cachePath.endsWith("/system@framework@boot.oat"))))
			|| knownApps.contains(dexInPath);
		// </editor-fold>

		if (preRemovalCondition) {

			// The size counts only when diskUsage reports one, but the entry is listed either way.
			Long csize = ShellUtils.diskUsage(cachePath);
			if (csize != null)
				sizeTotal[0] += csize;

			results.add(cachePath);
			// <editor-fold defaultstate="collapsed" desc="Handle symlink">
			final String symlinkTarget = ShellUtils.getLinkTarget(cachePath);
			if (symlinkTarget != null) {
				// A symlink's target is listed as well, so both get deleted.
				results.add(symlinkTarget);
			}
			// </editor-fold>
		}
	}
}
