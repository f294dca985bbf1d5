package app.backup;

import java.util.ArrayList;

/**
 * Rows of a report, handed to ItemListActivity.
 */
final class EntryList {
	final ArrayList<AppEntry2> entries = new ArrayList<AppEntry2>();
}
