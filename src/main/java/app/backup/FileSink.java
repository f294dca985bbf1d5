package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives a document a path for shell commands: a fifo that a thread copies the document into
 * (write false) or copies into the document (write true).
 */
final class FileSink extends Thread implements PipeTarget {
    private final DocFile doc;
    private final boolean write;
    private final FifoPipe fifo = new FifoPipe(AppContext.appContext);
    private IOException error;

    FileSink(DocFile doc, boolean write) {
        this.doc = doc;
        this.write = write;
        start();
    }

    @Override
    public final void run() {
        try {
            if (write) {
                InputStream in = fifo.openInputStream();
                OutputStream out;
                try {
                    out = doc.openOutputStream2("application/octet-stream");
                } catch (IOException | RuntimeException e) {
                    in.close();
                    throw e;
                }
                ShellUtils.copyStreamAndClose(in, out);
            } else {
                InputStream in;
                try {
                    in = doc.openInput();
                } catch (Exception e) {
                    fifo.openOutputStream().close();
                    throw e;
                }
                ShellUtils.copyStreamAndClose(in, fifo.openOutputStream());
            }
        } catch (IOException e) {
            error = e;
        }
    }

    @Override
    public final String getPath() {
        return fifo.file.getAbsolutePath();
    }

    @Override
    public final void await() throws IOException, InterruptedException {
        join();
        fifo.file.delete();
        if (error != null) throw error;
    }
}
