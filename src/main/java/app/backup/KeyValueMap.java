/*
 * A string map filled from key=value lines. Lines starting with '#' or without '=' are skipped,
 * and a later duplicate key overwrites an earlier one.
 */
package app.backup;

import java.util.HashMap;

public final class KeyValueMap extends HashMap<String, String> {
    private void parseLine(String line) {
        if (line.startsWith("#")) return;
        int eqPos = line.indexOf('=');
        if (eqPos == -1) return;
        // Splits at the first '=' only, so "a=b=c" maps a to "b=c"; a trailing '\r' stays in the
        // value.
        put(line.substring(0, eqPos), line.substring(eqPos + 1));
    }
    public void parse(String content) {
        int map_start = 0;
        for (int i = 0; i < content.length(); ++i) {
            if (content.charAt(i) == '\n') {
                parseLine(content.substring(map_start, i));
                map_start = i + 1;
            }
        }
        // The last line has no newline to trigger it; an empty tail gives an empty line, which
        // parseLine skips.
        parseLine(content.substring(map_start));
    }
}
