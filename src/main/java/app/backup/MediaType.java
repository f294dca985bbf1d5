package app.backup;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Content-Type value, read for its charset parameter. */
public final class MediaType {
    private final Charset charset;

    public MediaType(String type) {
        Matcher m = Pattern.compile(";\\s*(?i:charset)\\s*=\\s*\"?([^\";\\s]+)").matcher(type);
        charset = m.find() ? Charset.forName(m.group(1)) : null;
    }

    /** null when the type names no charset. */
    public Charset getCharset() {
        return charset;
    }
}
