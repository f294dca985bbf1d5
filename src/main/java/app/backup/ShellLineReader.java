/*
 * Reads text lines from a pooled shell session's chunk queue instead of the Reader passed to the
 * superclass. Stdout chunks are scanned for '\n', and the bytes up to it are gathered in collector
 * and turned into text. Chunks without data mark the end of a command: on stdout the count becomes
 * exitStatus, on stderr exitCode. Once both are known, readLine returns any text left over or
 * null. A chunk with no source marks the shell as dead.
 */
package app.backup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

final class ShellLineReader extends BufferedReader {
    private PooledShell.ShellSession process;
    /**
     * Current stdout chunk, with position..end as its unread part; null means the next chunk must
     * be taken from the queue.
     */
    private byte[] buffer = null;
    private int end, position = 0;
    private final PooledShell.OutputCollector collector = new PooledShell.OutputCollector();

    ShellLineReader(PooledShell.ShellSession p, Reader r) {
        super(r);
        process = p;
    }

    @Override
    public final String readLine() throws UnsupportedEncodingException {
        try {
            while (true) {
                if (buffer == null) {
                    // Output is finished only after both end chunks have arrived; a last line
                    // without a newline is returned, otherwise null.
                    if (process.exitStatus != null && process.exitCode != null) {
                        return collector.chunks.isEmpty() ? null : collector.toText();
                    }

                    // Blocks until a chunk is queued.
                    final PooledShell.ShellSession.StreamChunk data = process.chunkQueue .take();
                    // A chunk without a source reports that the stream ended early. The session is
                    // marked not reusable and both statuses are set to -1, so the next pass ends
                    // the loop.
                    if (data.source == null) {
                        Log.e(PooledShell.TAG, "Root shell has terminated unexpectedly.");
                        process.reusable = false;
                        process.exitStatus = process.exitCode = -1;
                        continue;
                    }
                    else if (data.source == process.stdout) {
                        if (data.data == null) {
                            process.exitStatus = data.count;
                            continue;
                        } else {
                            buffer = data.data;
                            end = data.count;
                            position = 0;
                        }
                    }
                    else {
                        // Stderr data is dropped; only its end chunk is used, with its count
                        // becoming exitCode.
                        if (data.source == process.stderr && data.data == null) {
                            process.exitCode = data.count;
                        }
                        continue;
                    }
                }

                // Example: a chunk "ab\ncd" yields "ab" and leaves position at 3. The next call
                // adds "cd", finds no newline, and takes another chunk to finish the line.
                final int start = position;
                boolean found = false;
                while (position < end) {
                    if (buffer[position++] == '\n') {
                        found = true;
                        break;
                    }
                }

                // Only keep non-empty pieces of the line
                final int stop = position - (found ? 1 : 0);
                if (stop > start) {
                    collector.chunks.add(new PooledShell.OutputChunk(buffer, start, stop));
                }

                if (found) {
                    return collector.toText();
                }

                // Chunk used up without a newline: the pieces so far stay in collector and the
                // next chunk continues the line.
                buffer = null;
            }
        } catch (InterruptedException e) { e.printStackTrace(); }
        // Interruption while waiting also ends with null, the same as end of output.
        return null;
    }
}
