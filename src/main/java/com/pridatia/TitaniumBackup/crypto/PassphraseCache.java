/*
 * Keeps recently used passphrases in memory, keyed by the raw text, with the time each was last
 * stored. rememberPassphrase stamps an entry and getRememberedPassphrases purges entries older
 * than the configured minutes before returning the rest; both lock on the class.
 */
package com.pridatia.TitaniumBackup.crypto;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PassphraseCache {
	/**
	 * A Map of String -> Long<br />
	 * - Key: The passphrase (raw)<br />
	 * - Value: The timestamp at which it was last used
	 */
	public static final Map<String, Long> passphrase_timestamp = new HashMap<String, Long>();
	
	public static synchronized void rememberPassphrase (String passphrase) {
		passphrase_timestamp.put(passphrase, Long.valueOf(System.currentTimeMillis()));
	}
	
	public static synchronized ArrayList<String> getRememberedPassphrases (Context appContext) {
		final int PASSPHRASE_MEMORY_SECONDS = 60 * SettingsActivity.getPref_passphraseMemoryMinutes(PreferenceManager.getDefaultSharedPreferences(appContext));
		// For example, 5 minutes gives 300 seconds, so anything stamped more than 300000 ms ago is
		// dropped; the int product stays exact up to 35791 minutes.
		final long oldest_allowed_timestamp = System.currentTimeMillis() - (PASSPHRASE_MEMORY_SECONDS * 1000);
		final ArrayList<String> passphrasesToKeep = new ArrayList<String>();
		final ArrayList<String> passphrasesToForget = new ArrayList<String>();
		for (String passphrase : passphrase_timestamp.keySet()) {
			if (passphrase_timestamp.get(passphrase).longValue() >= oldest_allowed_timestamp) {
				passphrasesToKeep.add(passphrase);
			}else {
				passphrasesToForget.add(passphrase);
			}
		}
		// Removal waits until after the loop, because removing from the map while iterating its
		// keySet would throw ConcurrentModificationException.
		for (String passphrase : passphrasesToForget) {
			passphrase_timestamp.remove(passphrase);
		}
		return passphrasesToKeep;
	}
}
