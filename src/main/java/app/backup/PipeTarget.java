package app.backup;

import java.io.IOException;

/**
 * A path that a shell command reads from or writes to. await() returns once the data behind the
 * path is complete.
 */
public interface PipeTarget {
    String getPath();
    void await() throws IOException, InterruptedException;
}
