/*
 * Access to one stored file: its length, whether it exists and is readable, and input or output
 * streams.
 */
package app.backup;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStore {
    long getLength();
    boolean exists();
    boolean isReadable();
    InputStream openInput();
    OutputStream openOutput(String mimetype, boolean progressOK) throws FileNotFoundException, LicenseException;
}
