package app.backup;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Header lines of backup streams, and argument checks. */
public final class StreamUtils {
    /** Reads the bytes before the next '\n'; EOFException if the stream ends first. */
    public static byte[] readHeaderLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) throw new EOFException();
            line.write(b);
        }
        return line.toByteArray();
    }

    public static final class Codec {
        /** Returns the value, which must not be null. */
        public static <T> T wrap(T value) {
            if (value == null) throw new NullPointerException();
            return value;
        }

        public static void check(boolean valid) {
            if (!valid) throw new IllegalArgumentException();
        }
    }
}
