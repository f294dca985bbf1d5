package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Collects logged content, up to maxLength bytes, and writes it to the logger on close. */
final class LogWriter extends ByteArrayOutputStream {
    private final Logger logger;
    private final Level level;
    private final int maxLength;
    private int total;
    private boolean closed;

    LogWriter(Logger logger, Level level, int maxLength) {
        this.logger = logger;
        this.level = level;
        this.maxLength = maxLength;
    }

    @Override
    public final synchronized void write(int b) {
        if (count < maxLength) super.write(b);
        total++;
    }

    @Override
    public final synchronized void write(byte[] b, int off, int len) {
        super.write(b, off, Math.min(len, Math.max(0, maxLength - count)));
        total += len;
    }

    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        if (total == 0) return;
        String text;
        try {
            text = toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        logger.log(level, "Total: " + total + " bytes" + (total > count ? " (logging first " + count + " bytes)" : "")
                + (text.length() != 0 ? "\n" + text : ""));
    }
}
