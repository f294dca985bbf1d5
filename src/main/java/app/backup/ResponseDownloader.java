package app.backup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a result together with an input stream whose data can be copied once
 * into an output stream.
 */
public final class ResponseDownloader<R> implements Closeable {

    private final R result;
    private final InputStream stream;
    /**
     * Guards close so the stream is closed at most once.
     */
    private boolean closed;

    public ResponseDownloader(R result, InputStream stream) {
        this.result = result;
        this.stream = stream;
        this.closed = false;
    }

    @Override
    public final void close() {
        if (!this.closed) {
            IoUtils2.closeQuietly(this.stream);
            this.closed = true;
        }
    }

    /**
     * Copies the stream data into an output stream and then returns the
     * stored result. This downloader is closed once the method returns.
     * 
     * @param outputStream The stream to copy the data into.
     * @return The result that was given to this downloader.
     * @throws IOException If copying the data fails.
     * @throws WrappedIoException If reading or writing the streams fails.
     */
    public final R writeTo(OutputStream outputStream) throws IOException, WrappedIoException {
        try {
            // Checked inside the try so finally still runs; close does nothing when already
            // closed.
            if (this.closed) {
                throw new IllegalStateException("This downloader is already closed.");
            }
            IoUtils2.copy(this.stream, outputStream);
            return this.result;
        } catch (IoUtils2.IoException ex) {
            throw ex.unwrap();
        } catch (IOException ex) {
            throw new WrappedIoException(ex);
        } finally {
            // Runs on success and on failure, so only one copy is ever tried; a second call throws
            // IllegalStateException.
            this.close();
        }
    }
}
