/*
 * Gives each thread its own 1024-char buffer, created on its first get.
 */
package app.backup;

final class CharBufferLocal extends ThreadLocal<char[]> {
    @Override
    protected final char[] initialValue() {
        return new char[1024];
    }
}
