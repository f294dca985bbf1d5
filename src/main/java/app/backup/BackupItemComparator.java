/*
 * Orders AppEntry objects by handing each pair to one AppEntry static comparison method, picked
 * per call from the sort order fixed at construction. The stored group and time are only forwarded
 * to the backup-date and backup-frequency comparisons.
 */
package app.backup;

import java.util.Comparator;

// / <summary>AppEntry comparator for a given sort order.</summary>
final class BackupItemComparator implements Comparator<AppEntry> {
	private AppEntry.SortOrder order;
	private FilterDialog.FilterSettings group;
	private long now;

	/**
	 * currentTime is captured once, so every frequency comparison in one sort measures against the
	 * same instant.
	 */
	BackupItemComparator(AppEntry.SortOrder key, FilterDialog.FilterSettings frequencyUnit, long currentTime) {
		this.order = key;
		this.group = frequencyUnit;
		this.now = currentTime;
	}

	@Override
	public final int compare(AppEntry one, AppEntry two) {
		switch(this.order) {
			case BY_APP_NAME:
				return AppEntry.compareByName(one, two);

			case BY_APP_PLUS_DATA_SIZE:
				return AppEntry.compareBySize(one, two);

			case BY_BACKUP_DATE:
				return AppEntry.compareByBackupDate(one, two, this.group);

			case BY_BACKUP_FREQ:
				return AppEntry.compareByBackupFrequency(one, two, this.now, this.group);

			case BY_DATA_LAST_MODIFIED:
				return AppEntry.compareByDataModified(one, two);

			case BY_INSTALL_DATE:
				return AppEntry.compareByInstallTime(one, two);

			case BY_LAST_UPDATE_TIME:
				return AppEntry.compareByLastUpdate(one, two);

			// A sort order without a case throws RuntimeException; a null order throws
			// NullPointerException at the switch.
			default:
				throw new RuntimeException();
		}
	}
}
