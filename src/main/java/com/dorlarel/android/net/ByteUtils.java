package com.dorlarel.android.net;

/**
 * Byte order helpers.
 */
public class ByteUtils {

    /**
     * Swaps the byte order of an int, e.g. 0x11223344 becomes 0x44332211.
     */
    public static int little2big(int value) {
        return Integer.reverseBytes(value);
    }
}
