/*
 * Serializable settings holder with a default strategy, an indent policy, a lenient flag that
 * starts true, and a source; the no-argument constructor uses the shared single-space SEPARATOR as
 * that source.
 */
package app.backup;

import java.io.Serializable;

public final class Settings2 implements Serializable {
    public static final ByteCachedString SEPARATOR = new ByteCachedString(" ");
    private Defaults strategy = Defaults.INSTANCE;
    private IndentString policy = IndentString.INDENT;
    private boolean lenient = true;
    private Source source;

    public Settings2() {
        this(SEPARATOR);
    }

    private Settings2(Source source) {
        this.source = source;
    }

    public static class Base implements Serializable {
        private static Base INSTANCE = new Base();
    }

    /**
     * This shared Defaults singleton is the starting strategy of every Settings2.
     */
    public static final class Defaults extends Base {
        public static final Defaults INSTANCE = new Defaults();
    }
}
