/*
 * Collects JournalEntry records in a Vector and publishes the whole journal through the static
 * TestService.lastJournal on commit. commitAndView commits first, then starts JournalViewActivity
 * from the given activity.
 */
package com.pridatia.TitaniumBackup.journal;

import android.app.Activity;
import android.content.Intent;

import com.pridatia.TitaniumBackup.JournalViewActivity;
import com.pridatia.TitaniumBackup.service.TestService;

import java.util.List;
import java.util.Vector;

public final class Journal {
	private final Vector<JournalEntry> entries = new Vector<JournalEntry>();

	public void addEntry(JournalEntry entry) {
		entries.add(entry);
	}

	public void commit() {
		TestService.lastJournal = this;
	}

	/**
	 * Returns the live Vector itself, not a copy.
	 */
	public List<JournalEntry> getEntries() {
		return entries;
	}

	public void commitAndView(Activity parentActivity) {
		commit();
		Intent myIntent = new Intent(parentActivity, JournalViewActivity.class);
		parentActivity.startActivity(myIntent);
	}

}
