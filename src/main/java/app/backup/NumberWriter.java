/*
 * Writes the decimal text of int and long values into byte or char arrays, starting at a given
 * position and returning the position just past the last digit, without building Strings. Numbers
 * are split into groups of three digits that are copied from tables built once in the static
 * block: the leading group without leading zeros, and each later group padded to three digits.
 * Long values in int range go to the int writers, and Long.MIN_VALUE is copied from a fixed string
 * because it can't be negated. Buffers need room for up to 20 characters, the length of
 * Long.MIN_VALUE.
 */
package app.backup;

public final class NumberWriter
{
    /**
     * Holds the same digits as GROUP_DIGIT_CHARS cast to byte, for ASCII output.
     */
    private static final byte GROUP_DIGIT_BYTES[];
    /**
     * Has four slots for each value from 0 to 999, with its three padded digits at index value*4
     * and a fourth slot that is never read, so the index is value << 2.
     */
    private static final char GROUP_DIGIT_CHARS[];
    // Like GROUP_DIGIT_CHARS, but leading zeros of each group are '\0'.
    private static final char GROUP_LEADING_CHARS[];
    private static String LONG_MIN_TEXT = "-9223372036854775808";
    private static long INT_MAX_AS_LONG = 2147483647L;
    private static long INT_MIN_AS_LONG = -2147483648L;
    private static int BILLION;
    private static int MILLION = 1000000;
    private static long THOUSAND_LONG = 1000L;
    /**
     * 10^10 is the smallest 11-digit value and is the first limit digitCount compares against.
     */
    private static long TEN_BILLION_LONG;
    private static final String SMALL_POSITIVE_TEXT[];
    private static final String SMALL_NEGATIVE_TEXT[];


    public static int writeLongBytes(long value, byte buf[], int pos)
    {
        if(value < 0L)
        {
            // Only values above Integer.MIN_VALUE go to the int path, so when writeIntBytes hands
            // Integer.MIN_VALUE over, it does not come back; it takes the minus-and-negate path
            // below as 2147483648.
            if(value > INT_MIN_AS_LONG)
                return writeIntBytes((int)value, buf, pos);
            // Long.MIN_VALUE has no positive counterpart, so -value would overflow, and its text
            // is copied instead.
            if(value == 0x8000000000000000L)
            {
                int sl = LONG_MIN_TEXT.length();
                for(int i = 0; i < sl; i++)
                    buf[pos++] = (byte)LONG_MIN_TEXT.charAt(i);

                return pos;
            } else
            {
                buf[pos++] = 45;
                value = -value;
                // fall through
            }
        } else
        if(value <= INT_MAX_AS_LONG)
            return writeIntBytes((int)value, buf, pos);
        // The digit count of the now positive value is at least 10 here, and the groups are filled
        // from that end back toward pos.
        int digits = digitCount(value);
        int _posn = pos + digits;
        int i = _posn;
        // The lowest three digits are split off while the value is above int range. For example
        // 12345678901234 gives groups 234 and 901, leaving 12345678 for the int loop, which adds
        // 678 and 345.
        for(; value > INT_MAX_AS_LONG; value = value / THOUSAND_LONG)
        {
            i -= 3;
            int group = (int)(value - value / THOUSAND_LONG * THOUSAND_LONG);
            writeFixedGroupBytes(group, buf, i);
        }
        
        int _value = (int)value;
        for(; _value >= 1000; _value = _value / 1000)
        {
            i -= 3;
            int groupi = _value - _value / 1000 * 1000;
            writeFixedGroupBytes(groupi, buf, i);
        }
        
        // The leading group fills exactly the room the right-to-left groups left at the start,
        // here 12 at pos for the 14-digit example, so the precomputed end is returned.
        writeGroupBytes(_value, buf, pos);
        return _posn;
    }

    /**
     * Follows the same steps as writeLongBytes, writing to a char buffer.
     */
    public static int writeLongChars(long value, char buf[], int pos)
    {
        if(value < 0L)
        {
            if(value > INT_MIN_AS_LONG)
                return writeIntChars((int)value, buf, pos);
            if(value == 0x8000000000000000L)
            {
                int sl = LONG_MIN_TEXT.length();
                LONG_MIN_TEXT.getChars(0, sl, buf, pos);
                return pos + sl;
            }
            buf[pos++] = 45;
            value = -value;
        } else
        if(value <= INT_MAX_AS_LONG)
            return writeIntChars((int)value, buf, pos);
        int digits = digitCount(value);
        int _posn = pos + digits;
        int i = _posn;
        for(; value > INT_MAX_AS_LONG; value = value / THOUSAND_LONG)
        {
            i -= 3;
            int group = (int)(value - value / THOUSAND_LONG * THOUSAND_LONG);
            writeFixedGroupChars(group, buf, i);
        }

        int _value = (int)value;
        for(; _value >= 1000; _value = _value / 1000)
        {
            i -= 3;
            int groupi = _value - _value / 1000 * 1000;
            writeFixedGroupChars(groupi, buf, i);
        }

        writeGroupChars(_value, buf, pos);
        return _posn;
    }

    /**
     * Writes left to right: below 1,000,000 as one or two groups, otherwise as an optional
     * billions digit followed by millions, thousands and units.
     */
    private static int writeIntBytes(int value, byte buf[], int pos)
    {
        if(value < 0)
        {
            // Integer.MIN_VALUE can't be negated as an int, so it goes through the long writer.
            if(value == 0x80000000)
                return writeLongBytes(value, buf, pos);
            buf[pos++] = 45;
            value = -value;
        }
        if(value < MILLION)
        {
            if(value < 1000)
            {
                if(value < 10)
                    buf[pos++] = (byte)(48 + value);
                else
                    pos = writeGroupBytes(value, buf, pos);
            } else
            {
                int thousands = value / 1000;
                value -= thousands * 1000;
                pos = writeGroupBytes(thousands, buf, pos);
                pos = writeFixedGroupBytes(value, buf, pos);
            }
        } else
        {
            // The billions digit of an int can only be 1 or 2, so it is found by subtracting
            // BILLION at most twice; for example 2147483647 writes 2 and leaves 147483647.
            boolean billions = value >= BILLION;
            if(billions)
            {
                value -= BILLION;
                if(value >= BILLION)
                {
                    value -= BILLION;
                    buf[pos++] = 50;
                } else
                {
                    buf[pos++] = 49;
                }
            }
            int thousands = value / 1000;
            int millions = thousands / 1000;
            value -= thousands * 1000;
            thousands -= millions * 1000;
            // After a billions digit the millions group must be padded: 1005000000 gives 1, 005,
            // 000, 000.
            if(billions)
                pos = writeFixedGroupBytes(millions, buf, pos);
            else
                pos = writeGroupBytes(millions, buf, pos);
            pos = writeFixedGroupBytes(thousands, buf, pos);
            pos = writeFixedGroupBytes(value, buf, pos);
        }
        return pos;
    }

    private static int writeIntChars(int value, char buf[], int pos)
    {
        if(value < 0)
        {
            if(value == 0x80000000)
                return writeLongChars(value, buf, pos);
            buf[pos++] = 45;
            value = -value;
        }
        if(value < MILLION)
        {
            if(value < 1000)
            {
                if(value < 10)
                    buf[pos++] = (char)(48 + value);
                else
                    pos = writeGroupChars(value, buf, pos);
            } else
            {
                int thousands = value / 1000;
                value -= thousands * 1000;
                pos = writeGroupChars(thousands, buf, pos);
                pos = writeFixedGroupChars(value, buf, pos);
            }
        } else
        {
            boolean billions = value >= BILLION;
            if(billions)
            {
                value -= BILLION;
                if(value >= BILLION)
                {
                    value -= BILLION;
                    buf[pos++] = 50;
                } else
                {
                    buf[pos++] = 49;
                }
            }
            int thousands = value / 1000;
            int millions = thousands / 1000;
            value -= thousands * 1000;
            thousands -= millions * 1000;
            if(billions)
                pos = writeFixedGroupChars(millions, buf, pos);
            else
                pos = writeGroupChars(millions, buf, pos);
            pos = writeFixedGroupChars(thousands, buf, pos);
            pos = writeFixedGroupChars(value, buf, pos);
        }
        return pos;
    }

    /**
     * Counts the digits of a value of at least 10^10 by multiplying the limit by ten each step ((x
     * << 3) + (x << 1) is 10x). The cap at 19, the digit count of Long.MAX_VALUE, ends the loop
     * before a limit past long range (10^19) is compared.
     */
    private static int digitCount(long value)
    {
        long _value = TEN_BILLION_LONG;
        int digits;
        for(digits = 10; value >= _value && digits != 19; digits++)
            _value = (_value << 3) + (_value << 1);

        return digits;
    }

    // Writes a group of up to three digits without leading zeros.
    private static int writeGroupBytes(int value, byte buf[], int pos)
    {
        // Each entry is four slots wide, so value << 2 is value*4. For example 42 reads '\0', '4',
        // '2' and writes 42, and 0 still writes its final 0.
        int posn = value << 2;
        char c1;
        if((c1 = GROUP_LEADING_CHARS[posn++]) != 0)
            buf[pos++] = (byte) c1;

        char c2;
        if((c2 = GROUP_LEADING_CHARS[posn++]) != 0)
            buf[pos++] = (byte) c2;

        buf[pos++] = (byte) GROUP_LEADING_CHARS[posn];
        return pos;
    }

    // Writes a group of up to three digits without leading zeros.
    private static int writeGroupChars(int value, char buf[], int pos)
    {
        int posn = value << 2;
        char c1;
        if((c1 = GROUP_LEADING_CHARS[posn++]) != 0)
            buf[pos++] = c1;

        char c2;
        if((c2 = GROUP_LEADING_CHARS[posn++]) != 0)
            buf[pos++] = c2;

        buf[pos++] = GROUP_LEADING_CHARS[posn];
        return pos;
    }

    /**
     * Always writes exactly three digits, so 5 becomes 005; this is used for every group after the
     * leading one.
     */
    private static int writeFixedGroupBytes(int value, byte buf[], int pos)
    {
        int posn = value << 2;
        buf[pos++] = GROUP_DIGIT_BYTES[posn++];
        buf[pos++] = GROUP_DIGIT_BYTES[posn++];
        buf[pos++] = GROUP_DIGIT_BYTES[posn++];
        return pos;
    }

    private static int writeFixedGroupChars(int value, char buf[], int pos)
    {
        int posn = value << 2;
        buf[pos++] = GROUP_DIGIT_CHARS[posn++];
        buf[pos++] = GROUP_DIGIT_CHARS[posn++];
        buf[pos++] = GROUP_DIGIT_CHARS[posn++];
        return pos;
    }

    /**
     * The tables are filled in hundreds, tens, ones order, so entry n*4 holds the digits of n. The
     * leading table replaces a zero hundreds digit with '\0', and a zero tens digit too when the
     * hundreds digit is zero; the writeGroup methods skip those slots.
     */
    static
    {
        GROUP_LEADING_CHARS = new char[4000];
        GROUP_DIGIT_CHARS = new char[4000];
        int cursor = 0;
        for(int i = 0; i < 10; i++)
        {
            char hundredsChar = (char)(48 + i);
            char hundredsLeadingChar = i == 0 ? '\0' : hundredsChar;
            for(int j = 0; j < 10; j++)
            {
                char tensChar = (char)(48 + j);
                char tensLeadingChar = i != 0 || j != 0 ? tensChar : '\0';
                for(int k = 0; k < 10; k++)
                {
                    char onesChar = (char)(48 + k);
                    GROUP_LEADING_CHARS[cursor] = hundredsLeadingChar;
                    GROUP_LEADING_CHARS[cursor + 1] = tensLeadingChar;
                    GROUP_LEADING_CHARS[cursor + 2] = onesChar;
                    GROUP_DIGIT_CHARS[cursor] = hundredsChar;
                    GROUP_DIGIT_CHARS[cursor + 1] = tensChar;
                    GROUP_DIGIT_CHARS[cursor + 2] = onesChar;
                    cursor += 4;
                }

            }

        }

        GROUP_DIGIT_BYTES = new byte[4000];
        for(int i = 0; i < 4000; i++)
            GROUP_DIGIT_BYTES[i] = (byte)GROUP_DIGIT_CHARS[i];

        // BILLION depends on MILLION, which is already set because its field initializer appears
        // earlier in the class and runs first.
        BILLION = 1000 * MILLION;
        TEN_BILLION_LONG = 10L * (long) BILLION;
        SMALL_POSITIVE_TEXT = (new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
            "10"
        });
        SMALL_NEGATIVE_TEXT = (new String[] {
            "-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8", "-9", "-10"
        });
    }
}
