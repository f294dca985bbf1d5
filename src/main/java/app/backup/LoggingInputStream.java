/*
 * Passes reads through to the wrapped stream and copies the bytes read to a LogWriter built from
 * the logger, level and maximum line length; close closes the writer before the stream.
 */
package app.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingInputStream extends FilterInputStream {

    private final LogWriter logWriter;

    public LoggingInputStream(InputStream in, Logger logger, Level level,
            int maxLineLength) {
        super(in);
        logWriter = new LogWriter(logger, level, maxLineLength);
    }

    @Override
    public final void close() throws IOException {
        logWriter.close();
        super.close();
    }

    @Override
    public final int read() throws IOException {
        int result = super.read();
        // The end-of-stream value -1 is handed to the log writer as well.
        logWriter.write(result);
        return result;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int readLen = super.read(b, off, len);
        // Only a positive count is logged, so -1 at end of stream and 0 write nothing.
        if (readLen > 0) {
            logWriter.write(b, off, readLen);
        }
        return readLen;
    }
}
