package app.backup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Passes writes on to out and copies them to a LogWriter. */
final class LoggingOutputStream extends FilterOutputStream {
    final LogWriter logWriter;

    LoggingOutputStream(OutputStream out, Logger logger, Level level, int maxLength) {
        super(out);
        logWriter = new LogWriter(logger, level, maxLength);
    }

    @Override
    public final void write(int b) throws IOException {
        out.write(b);
        logWriter.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        logWriter.write(b, off, len);
    }
}
