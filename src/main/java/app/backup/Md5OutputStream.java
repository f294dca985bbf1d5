/*
 * An output stream that stores nothing and only feeds each written byte into an MD5 digest, so
 * anything written through it can be hashed without keeping the data.
 */
package app.backup;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5OutputStream extends OutputStream {
    public final MessageDigest digest;

    public Md5OutputStream() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(int b) {
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b) {
        digest.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}
}
