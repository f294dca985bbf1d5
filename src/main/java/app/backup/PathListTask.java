/*
 * Runnable that removes one file path through the shell helper, so the removal can be posted or
 * run on another thread.
 */
package app.backup;

import java.io.File;
import java.util.Arrays;

final class PathListTask implements Runnable {
    private ProgressDisplay owner;
    private File file;

    PathListTask(ProgressDisplay taskOwner, File file) {
        this.owner = taskOwner;
        this.file = file;
    }

    @Override
    public final void run() {
        // The path is wrapped in a single-element list because the helper takes a list of paths.
        ShellUtils.removePaths(Arrays.asList(new String[]{this.file.getAbsolutePath()}));
    }
}
