/*
 * Background thread that pipes a stored file through cat into the given busybox command and
 * redirects the output into a fifo that another thread reads. IO and interrupt errors are only
 * printed.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;

final class ShellCopyThread extends Thread {
    private String command;
    private FifoPipe output;
    private StorageFile source;

    ShellCopyThread(StorageFile source, String command, FifoPipe output) {
        this.source = source;
        this.command = command;
        this.output = output;
    }

    @Override
    public void run() {
        try {
            PipeTarget input = source.getVolume();
            // The source path and the fifo path are each wrapped in double quotes inside a single
            // shell command line.
            ShellCommand command = new ShellCommand(MainActivity.busyboxPath + " cat \"" + input.getPath() + "\" | " + MainActivity.busyboxPath + " " + this.command + " > \"" + output.file.getAbsolutePath() + "\"");
            command.delegate.execute();
            // After the command has started, the thread waits on the source volume.
            input.await();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
