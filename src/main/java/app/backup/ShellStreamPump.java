/*
 * Copies a shell output stream onto a queue as StreamChunk objects of at most 2048 bytes, on its
 * own thread. Bytes are read one at a time and matched against PooledShell.END_MARKER, and the
 * marker is kept out of the data. The text after the marker, up to a newline, is parsed as a
 * number and queued as a chunk with null data carrying that number, which ShellLineReader takes as
 * the command's status. End of stream queues a chunk with null source, and that or any exception
 * ends the thread.
 */
package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

final class ShellStreamPump extends Thread {
    private PooledShell.ShellSession.StreamPump pump;
    private InputStream stream;
    private LinkedBlockingQueue queue;
    private byte[] buffer = null;  // Use a new buffer every time, so it can be given away
    private int filled;
    /**
     * Count of END_MARKER bytes matched but not yet written; kept across chunks, so a marker split
     * over two reads is still found.
     */
    private int markerMatched;

    ShellStreamPump(PooledShell.ShellSession.StreamPump pump, InputStream i, LinkedBlockingQueue q) {
        super();
        this.pump = pump;
        stream = i;
        queue = q;
    }

    @Override
    public final void run() {
        PooledShell.verifyMarkerBytes();

        try {
            markerMatched = 0;
            buffer = null;
            while (true) {
                buffer = new byte[2048];
                filled = 0;
                assert markerMatched < PooledShell.END_MARKER.length;
                // Reads at least one byte, blocking if none is available, and at most 2048 minus
                // END_MARKER.length - 1. That leaves room for up to that many held marker bytes
                // carried over from an earlier chunk. Each byte read adds at most one byte beyond
                // those, so filled never passes 2048.
                final int count = Math.min(Math.max(1, stream.available()), 2048 - (PooledShell.END_MARKER.length - 1));
                boolean found = false;
                for (int i = 0; i < count; ++i) {
                    final int rawValue;
                    if ((rawValue = stream.read()) == -1) {
                        // End of stream: a chunk with no source tells the reader the shell is
                        // gone, and the exception ends the thread.
                        queue.put(new PooledShell.ShellSession.StreamChunk(null, null, 0));
                        throw new Exception("Unexpected end of stream !");
                    }
                    final byte value = (byte) rawValue;
                    if (value == PooledShell.END_MARKER[markerMatched]) {
                        if (++markerMatched == PooledShell.END_MARKER.length) {
                            found = true;
                            break;
                        }
                    } else {
                        // A partial match that breaks was ordinary data, so the held marker bytes
                        // are written out. The current byte then either starts a new match or is
                        // written as well.
                        for (int j = 0; j < markerMatched; ++ j) {
                            buffer[filled++] = PooledShell.END_MARKER[j];
                        }
                        if (PooledShell.END_MARKER[0] == value) {
                            markerMatched = 1;
                        } else {
                            buffer[filled++] = value;
                            markerMatched = 0;
                        }
                    }
                }
                // Everything read in this pass is queued, even when filled is 0.
                queue.put(new PooledShell.ShellSession.StreamChunk(stream, buffer, filled));
                if (found) {
                    // After the marker comes the status as text up to a newline. An empty status
                    // counts as 0, and the status is queued as a chunk with null data whose count
                    // is the number.
                    String exitStatusAsString = "";
                    while (true) {
                        final int rawValue;
                        if ((rawValue = stream.read()) == -1) {
                            queue.put(new PooledShell.ShellSession.StreamChunk(null, null, 0));
                            throw new Exception("Unexpected end of stream !");
                        }
                        char value = (char) rawValue;
                        if (value == '\n') {
                            break;
                        }
                        exitStatusAsString += value;
                    }

                    final int exitStatus = (exitStatusAsString.length() != 0) ? Integer.parseInt(exitStatusAsString) : 0;
                    queue.put(new PooledShell.ShellSession.StreamChunk(stream, null, exitStatus));
                    markerMatched = 0;
                    buffer = null;  // A new buffer will be allocated next iteration
                }
            }
        } catch (IOException e) { e.printStackTrace();
        } catch (InterruptedException e) { e.printStackTrace();
        } catch (Exception e) { e.printStackTrace();
        }
    }
}
