/*
 * Holds one immutable log record: a level, a message and optional extra detail. The two-argument
 * constructor leaves the extra detail null, and the getters return both strings as CharSequence.
 */
package com.pridatia.TitaniumBackup.journal;

public final class JournalEntry {
	private final int logLevel;
	private final String message;
	private final String moreInfo;

	public JournalEntry(int logLevel, String message, String moreInfo) {
		this.logLevel = logLevel;
		this.message = message;
		this.moreInfo = moreInfo;
	}

	public JournalEntry(int logLevel, String message) {
		this(logLevel, message, null);
	}

	public int getLogLevel() {
		return logLevel;
	}

	public CharSequence getMessage() {
		return message;
	}

	public CharSequence getMoreInfo() {
		return moreInfo;
	}
}
