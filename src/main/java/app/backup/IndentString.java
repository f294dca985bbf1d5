/*
 * Holds an indent unit and the line separator. The static INDENT uses two spaces and the system
 * line separator.
 */
package app.backup;

public final class IndentString extends Settings2.BaseWriter {
    private static String lineSeparator;
    public static final IndentString INDENT;
    private final char[] chars;
    private final String newLine;
    private final int unitLength;

    static {
        String separator;
        try {
            separator = System.getProperty("line.separator");
        } catch (Throwable th) {
            // Falls back to a newline when reading the property throws.
            separator = "\n";
        }
        lineSeparator = separator;
        INDENT = new IndentString("  ", lineSeparator);
    }

    public IndentString() {
        this("  ", lineSeparator);
    }

    private IndentString(String indent, String newLine) {
        this.unitLength = indent.length();
        // The buffer holds the indent repeated 16 times, so two spaces give 32 chars.
        this.chars = new char[(indent.length() << 4)];
        int at = 0;
        for (int i = 0; i < 16; i++) {
            indent.getChars(0, indent.length(), this.chars, at);
            at += indent.length();
        }
        this.newLine = newLine;
    }
}
