package app.backup;

import android.content.Context;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named pipe made with mkfifo in the cache folder. One side is opened here while a shell command
 * fills or drains the other; opening blocks until both sides are open. Users delete file when done.
 */
public final class FifoPipe {
    private static int count;
    public File file;

    public FifoPipe(Context context) {
        synchronized (FifoPipe.class) {
            file = new File(context.getCacheDir(), "fifo" + ++count);
        }
        try {
            file.delete();
            // Made by this process, not the root shell, so this side can open it.
            int rc = new ProcessShell(new String[] { MainActivity.busyboxPath, "mkfifo", "-m", "600", file.getAbsolutePath() }).getLength();
            if (rc != 0) throw new java.io.IOException("mkfifo failed: " + file);
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    public InputStream openInputStream() {
        try { return new FileInputStream(file); } catch (Throwable e) { throw sneakyThrow(e); }
    }

    public OutputStream openOutputStream() {
        try { return new FileOutputStream(file); } catch (Throwable e) { throw sneakyThrow(e); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
