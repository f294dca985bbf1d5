package app.backup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class IoUtils2 {
    /** A failure to write the output, told apart from a failure to read the input. */
    static final class IoException extends IOException {
        IoException(IOException cause) {
            super(cause);
        }

        final IOException unwrap() {
            return (IOException) getCause();
        }
    }

    static void closeQuietly(Closeable stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                throw new IoException(e);
            }
        }
    }
}
