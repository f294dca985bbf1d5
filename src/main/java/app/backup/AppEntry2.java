package app.backup;

/**
 * One row of a report list: type 4 is a heading, type 6 an error; app and details are set for rows
 * that name a backup.
 */
final class AppEntry2 {
	final int type;
	final String title;
	final String description;
	final AppEntry app;
	final ArchiveCache.ArchiveEntry details;

	AppEntry2(int type, String title, String description, AppEntry app, ArchiveCache.ArchiveEntry details) {
		this.type = type;
		this.title = title;
		this.description = description;
		this.app = app;
		this.details = details;
	}
}
