/*
 * Collects characters in a fixed array and passes them to a wrapped Writer in chunks, so many
 * small writes become fewer calls on it. Each write method first checks whether the new chars fit;
 * if not it flushes, and a chunk larger than the whole buffer then goes straight through without
 * being copied.
 */
package app.backup;

import java.io.IOException;
import java.io.Writer;

final class CharBufferWriter extends Writer {

    private final Writer out;
    private final char[] buffer;
    private int count = 0;

    CharBufferWriter(Writer writer, int bufferSize) {
        out = writer;
        // The requested size is not used; the buffer always holds 128 chars.
        buffer = new char[128];
    }

    @Override
    public final void write(char[] cbuf, int off, int len) throws IOException {
        // Comparing against length minus len avoids the int overflow that count + len could hit;
        // e.g. with 120 chars held and len 10, 120 > 118, so the buffer is flushed and the 10
        // chars then go into the empty buffer.
        if (count > buffer.length - len) {
            flush();
            // Checked only after flushing: an oversized chunk bypasses the buffer, while one that
            // fits is copied into the now empty buffer below.
            if (len > buffer.length) {
                out.write(cbuf, off, len);
                return;
            }
        }
        System.arraycopy(cbuf, off, buffer, count, len);
        count += len;
    }

    @Override
    public final void write(String str, int off, int len) throws IOException {
        if (count > buffer.length - len) {
            flush();
            if (len > buffer.length) {
                out.write(str, off, len);
                return;
            }
        }
        str.getChars(off, off + len, buffer, count);
        count += len;
    }

    @Override
    public final void write(int c) throws IOException {
        // Same fit test with a length of one: a full buffer of 128 chars is flushed before the
        // char is stored.
        if (count > buffer.length - 1) {
            flush();
        }
        buffer[count++] = (char) c;
    }

    @Override
    public final void flush() throws IOException {
        // Writes only the filled prefix and does not flush the wrapped writer, so any buffering it
        // has still applies.
        out.write(buffer, 0, count);
        count = 0;
    }

    // Hands any buffered chars to the underlying writer, but leaves that writer open.
    @Override
    public final void close() throws IOException {
        flush();
    }
}
