/*
 * Parses newline-separated key=value text into this map, skipping lines that start with '#' or
 * lack '='.
 */
package com.pridatia.TitaniumBackup.tools;

import java.util.HashMap;

public final class XProperties extends HashMap<String, String> {
	public void load(String sLicenseData) {
		int lineStart = 0;
		for (int i = 0; i < sLicenseData.length(); i++) {
			if (sLicenseData.charAt(i) == '\n') {
				loadLine(sLicenseData.substring(lineStart, i));
				lineStart = i + 1;
			}
		}
		// Text after the last newline is a final line still to be parsed.
		loadLine(sLicenseData.substring(lineStart));
	}
	
	public String getProperty(String key) {
		return get(key);
	}
	
	private void loadLine(String line) {
		if (line.startsWith("#")) return;
		int idx = line.indexOf('=');
		if (idx != -1) {
			// Splits at the first '='; a repeated key keeps its last value.
			put(line.substring(0, idx), line.substring(idx + 1));
		}
	}
}
