package app.backup;

/**
 * Holder that cannot be instantiated, for one shared CharBufferLocal. Callers receive its current
 * buffer.
 */
final class CharBufferHolder {
    private static final CharBufferLocal buffer = new CharBufferLocal();

    private CharBufferHolder() {
    }

    static char[] getBuffer() {
        return buffer.get();
    }
}
