package app.backup;

import android.util.Base64;

/** Base64 text of byte data; flags as in android.util.Base64 (2 = no line wrap). */
public final class Base64Codec {
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
