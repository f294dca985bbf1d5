/*
 * Wraps another BodyWriter2 so that everything it writes passes through a LoggingOutputStream,
 * which is given this writer's logger, level and logLimit.
 */
package app.backup;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingWriter implements BodyWriter2
{
    private BodyWriter2 delegate;
    private Logger logger;
    private Level level;
    private int logLimit;

    public LoggingWriter()
    {
    }

    public LoggingWriter(BodyWriter2 delegate, Logger logger, Level level, int logLimit)
    {
        this.delegate = delegate;
        this.logger = logger;
        this.level = level;
        this.logLimit = logLimit;
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException
    {
        LoggingOutputStream loggingStream = new LoggingOutputStream(out, this.logger, this.level, this.logLimit);

        try
        {
            this.delegate.writeTo(loggingStream);
        }
        finally
        {
            // The log writer is closed in finally, so it is closed even when the delegate throws.
            // out.flush() runs only after a successful write, because an exception skips it, and
            // out itself is never closed here.
            loggingStream.logWriter.close();
        }

        out.flush();
    }
}
