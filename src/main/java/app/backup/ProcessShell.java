/*
 * Starts an external command when constructed and exposes its standard output as a reader;
 * getLength waits for the process and returns its exit code.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/*
 * ReaderSource for reading command output.
 */
public final class ProcessShell implements ReaderSource {
    public final Process process;

    private ProcessShell(final List<String> command) throws IOException {
        this.process = new ProcessBuilder(command).start();
    }

    public ProcessShell(final String[] command) throws IOException {
        this(Arrays.asList(command));
    }

    @Override
    public final BufferedReader getReader() {
        // Each call wraps the same stdout in a new buffered reader. Read from one reader until
        // done before calling getLength, since a full, unread output pipe can keep the process
        // from exiting.
        return new BufferedReader(new InputStreamReader(this.process.getInputStream()));
    }

    @Override
    public final int getLength() {
        try {
            return this.process.waitFor();
        }
        catch (final InterruptedException e) {
            // Rethrow the checked exception unchanged.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
