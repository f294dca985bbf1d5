/*
 * Holds text either as a slice of a caller's char array or in its own storage: a current array
 * plus a list of filled earlier arrays. Writers fill the array returned by getCurrentBuffer,
 * resetAndGetBuffer or nextSegmentBuffer. The class never advances currentLength as text is
 * written, so the writer must set it. A full array is pushed as a segment with a larger one after
 * it, or grown in place by growCurrentBuffer. Readers pick a representation in a fixed order and
 * cache a String or char[], which reset and setExternalContent discard.
 */
package app.backup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public final class SegmentedTextBuffer {
    /**
     * Shared zero-length result for empty content, so no new array is made.
     */
    private static char[] EMPTY_CHARS = new char[0];
    public final BufferAllocator allocator;
    /**
     * True once currentBuffer has been pushed into segments; the reset paths check it to decide
     * whether segments must be cleared.
     */
    public boolean segmented;
    /**
     * Offset into externalChars; -1 means the content is in currentBuffer and segments. A new
     * buffer keeps Java's default 0 until a reset, so it starts as an empty external slice.
     */
    public int externalStart;
    public char[] currentBuffer;
    public int currentLength;
    public String cachedString;
    /**
     * Sum of the full lengths of the arrays in segments, so each pushed array must have been
     * filled completely.
     */
    public int segmentedLength;
    public char[] externalChars;
    public ArrayList<char[]> segments;
    public char[] cachedChars;
    public int externalLength;

    public SegmentedTextBuffer(BufferAllocator allocator) {
        this.allocator = allocator;
    }

    /**
     * Builds a fresh array in the same order length() checks. Segments of 1000 and 1500 chars plus
     * currentLength 10 give 2510 chars: both segments whole, then the first 10 of currentBuffer.
     */
    private char[] assembleChars() {
        if (this.cachedString != null) {
            return this.cachedString.toCharArray();
        }
        if (this.externalStart >= 0) {
            int i = this.externalLength;
            if (i <= 0) {
                return EMPTY_CHARS;
            }
            int i2 = this.externalStart;
            if (i2 == 0) {
                return Arrays.copyOf(this.externalChars, i);
            }
            return Arrays.copyOfRange(this.externalChars, i2, i2 + i);
        }
        int length = length();
        if (length <= 0) {
            return EMPTY_CHARS;
        }
        char[] cArr = new char[length];
        int i3 = 0;
        if (this.segments != null) {
            int size = this.segments.size();
            for (int i4 = 0; i4 < size; i4++) {
                char[] cArr2 = this.segments.get(i4);
                int length2 = cArr2.length;
                System.arraycopy(cArr2, 0, cArr, i3, length2);
                i3 += length2;
            }
        }
        System.arraycopy(this.currentBuffer, 0, cArr, i3, this.currentLength);
        return cArr;
    }

    @Override
    public final String toString() {
        return contentsAsString();
    }

    /**
     * External content is first copied into an owned array with room for one more char. Without an
     * allocator a missing array becomes 1000 chars, and a full one starts a new segment.
     */
    public final char[] getCurrentBuffer() {
        if (this.externalStart >= 0) {
            ensureCapacity(1);
        } else if (this.currentBuffer == null) {
            this.currentBuffer = this.allocator != null ? this.allocator.allocate(2,0) : new char[Math.max(0, 1000)];
        } else if (this.currentLength >= this.currentBuffer.length) {
            startNewSegment(1);
        }
        return this.currentBuffer;
    }

    /**
     * Same as reset, but also makes sure an array exists. An existing currentBuffer and the
     * segments list are kept for reuse.
     */
    public final char[] resetAndGetBuffer() {
        this.externalStart = -1;
        this.currentLength = 0;
        this.externalLength = 0;
        this.externalChars = null;
        this.cachedString = null;
        this.cachedChars = null;
        if (this.segmented) {
            this.segmented = false;
            this.segments.clear();
            this.segmentedLength = 0;
            this.currentLength = 0;
        }
        if (this.currentBuffer == null) {
            this.currentBuffer = this.allocator != null ? this.allocator.allocate(2,0) : new char[Math.max(0, 1000)];
        }
        return this.currentBuffer;
    }

    public final char[] nextSegmentBuffer() {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        this.segmented = true;
        this.segments.add(this.currentBuffer);
        int length = this.currentBuffer.length;
        this.segmentedLength += length;
        this.currentLength = 0;
        // Grows by half, clamped to 1000..262144 chars: 1000 gives 1500, and 200000 gives 262144
        // instead of 300000.
        int i = length + (length >> 1);
        if (i < 1000) {
            i = 1000;
        } else if (i > 262144) {
            i = 262144;
        }
        char[] cArr = new char[i];
        this.currentBuffer = cArr;
        return cArr;
    }

    public final void reset() {
        this.externalStart = -1;
        this.currentLength = 0;
        this.externalLength = 0;
        this.externalChars = null;
        this.cachedString = null;
        this.cachedChars = null;
        if (this.segmented) {
            this.segmented = false;
            this.segments.clear();
            this.segmentedLength = 0;
            this.currentLength = 0;
        }
    }

    /**
     * Moves an external slice into owned storage with i extra chars. It reallocates only if the
     * array is missing or too small: an external length of 20 with i of 1 needs 21, so a 1000-char
     * array is reused and currentLength becomes 20. Outside external mode nothing is copied and
     * currentLength becomes 0.
     */
    public final void ensureCapacity(int i) {
        int i2 = this.externalLength;
        this.externalLength = 0;
        char[] cArr = this.externalChars;
        this.externalChars = null;
        int i3 = this.externalStart;
        this.externalStart = -1;
        int i4 = i + i2;
        if (this.currentBuffer == null || i4 > this.currentBuffer.length) {
            this.currentBuffer = this.allocator != null ? this.allocator.allocate(2, i4) : new char[Math.max(i4, 1000)];
        }
        if (i2 > 0) {
            System.arraycopy(cArr, i3, this.currentBuffer, 0, i2);
        }
        this.segmentedLength = 0;
        this.currentLength = i2;
    }

    /**
     * Keeps a reference to the caller's array without copying, so those chars must not change
     * while the buffer points at them. currentBuffer is kept for later reuse.
     */
    public final void setExternalContent(char[] cArr, int i, int i2) {
        this.cachedString = null;
        this.cachedChars = null;
        this.externalChars = cArr;
        this.externalStart = i;
        this.externalLength = i2;
        if (this.segmented) {
            this.segmented = false;
            this.segments.clear();
            this.segmentedLength = 0;
            this.currentLength = 0;
        }
    }

    /**
     * Order matters: external first, then caches, then owned storage, the same priority the
     * readers use.
     */
    public final int length() {
        if (this.externalStart >= 0) {
            return this.externalLength;
        }
        if (this.cachedChars != null) {
            return this.cachedChars.length;
        }
        if (this.cachedString != null) {
            return this.cachedString.length();
        }
        return this.segmentedLength + this.currentLength;
    }

    public final void startNewSegment(int i) {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        char[] cArr = this.currentBuffer;
        this.segmented = true;
        this.segments.add(cArr);
        this.segmentedLength += cArr.length;
        this.currentLength = 0;
        int length = cArr.length;
        int i2 = length + (length >> 1);
        if (i2 < 1000) {
            i2 = 1000;
        } else if (i2 > 262144) {
            i2 = 262144;
        }
        this.currentBuffer = new char[i2];
    }

    /**
     * Returns the backing array itself in the external and non-segmented cases, so its size can
     * exceed length(); callers must pair it with length() and, for external content,
     * externalStart.
     */
    public final char[] toCharArray() {
        if (this.externalStart >= 0) {
            return this.externalChars;
        }
        if (this.cachedChars != null) {
            return this.cachedChars;
        }
        if (this.cachedString != null) {
            char[] charArray = this.cachedString.toCharArray();
            this.cachedChars = charArray;
            return charArray;
        } else if (!this.segmented) {
            return this.currentBuffer == null ? EMPTY_CHARS : this.currentBuffer;
        } else {
            char[] cArr = this.cachedChars;
            if (cArr == null) {
                cArr = assembleChars();
                this.cachedChars = cArr;
            }
            return cArr;
        }
    }

    /**
     * Builds once and caches. Without segments it needs only a prefix of currentBuffer:
     * currentLength 3 yields its first 3 chars. With segments it sizes a StringBuilder exactly to
     * the total.
     */
    public final String contentsAsString() {
        if (this.cachedString == null) {
            if (this.cachedChars != null) {
                this.cachedString = new String(this.cachedChars);
            } else if (this.externalStart >= 0) {
                int i = this.externalLength;
                if (i <= 0) {
                    this.cachedString = "";
                } else {
                    this.cachedString = new String(this.externalChars, this.externalStart, i);
                }
            } else {
                int i2 = this.segmentedLength;
                int i3 = this.currentLength;
                if (i2 == 0) {
                    this.cachedString = i3 == 0 ? "" : new String(this.currentBuffer, 0, i3);
                } else {
                    StringBuilder sb = new StringBuilder(i2 + i3);
                    if (this.segments != null) {
                        int size = this.segments.size();
                        for (int i4 = 0; i4 < size; i4++) {
                            char[] cArr = this.segments.get(i4);
                            sb.append(cArr, 0, cArr.length);
                        }
                    }
                    this.cachedString = sb.append(this.currentBuffer, 0, this.currentLength).toString();
                }
            }
        }
        return this.cachedString;
    }

    /**
     * Grows in place by half; if that passes 262144 it grows by a quarter instead: 200000 gives
     * 250000, not 300000. Content and currentLength are kept.
     */
    public final char[] growCurrentBuffer() {
        char[] cArr = this.currentBuffer;
        int length = cArr.length;
        int i = length + (length >> 1);
        if (i > 262144) {
            i = length + (length >> 2);
        }
        this.currentBuffer = Arrays.copyOf(cArr, i);
        return this.currentBuffer;
    }

    /**
     * Parses without making a String: cached chars, else the external slice, else an assembled
     * array when segments exist or no array does, else the used prefix of currentBuffer.
     */
    public final BigDecimal toBigDecimal() {
        if (this.cachedChars != null) {
            return BigDecimalParser.parse(this.cachedChars);
        }
        if (this.externalStart >= 0 && this.externalChars != null) {
            return BigDecimalParser.parse(this.externalChars, this.externalStart, this.externalLength);
        }
        if (this.segmentedLength != 0 || this.currentBuffer == null) {
            char[] cArr = this.cachedChars;
            if (cArr == null) {
                cArr = assembleChars();
                this.cachedChars = cArr;
            }
            return BigDecimalParser.parse(cArr);
        }
        return BigDecimalParser.parse(this.currentBuffer, 0, this.currentLength);
    }
}
