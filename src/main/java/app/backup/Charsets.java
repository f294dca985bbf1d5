/*
 * Holds shared UTF-8 and ISO-8859-1 Charset instances; the private constructor prevents
 * instantiation.
 */
package app.backup;

import java.nio.charset.Charset;

public final class Charsets {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private Charsets() {
    }
}
