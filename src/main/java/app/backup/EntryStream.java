/*
 * A named stream entry with a settable length and enabled flag. Its input stream is wrapped by
 * Validations.Codec once, at construction.
 */
package app.backup;

import java.io.InputStream;

public final class EntryStream
extends BaseStream {
    public boolean enabled;
    /**
     * getLength reports -1 until a caller assigns this field.
     */
    public long length = -1L;
    private final InputStream stream;

    public EntryStream(String name, InputStream inputStream) {
        super(name);
        this.stream = Validations.Codec.wrap(inputStream);
    }

    @Override
    public final long getLength() {
        return this.length;
    }

    @Override
    public final InputStream getStream() {
        return this.stream;
    }

    /**
     * Casts the base class result back to EntryStream so calls can be chained.
     */
    public final EntryStream withEnabled(boolean value) {
        return (EntryStream)super.setEnabled(value);
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }
}
