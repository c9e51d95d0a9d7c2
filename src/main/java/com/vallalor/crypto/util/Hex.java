/*
 * Turns a character array of hexadecimal digits into bytes, two characters per byte, with the
 * first character giving the high four bits.
 */
package com.vallalor.crypto.util;

/**
 * hex functions.
 */
public final class Hex {
    private Hex() {
    }

    public static byte[] decodeHex(final char[] data) {
        // Odd-length input is rejected before any output array is allocated.
        Preconditions.checkArgument((data.length & 1) == 0, "Requires even number of characters.");

        final byte[] out = new byte[data.length >>> 1];

        for (int i = 0; i < data.length; i += 2) {
            // For example, 'a' and 'F' give (10 << 4) | 15 = 0xAF, since case does not matter to
            // Character.digit.
            out[i >>> 1] = toByte(data[i], data[i + 1]);
        }

        return out;
    }

    private static byte toByte(final char hi, final char lo) {
        return (byte) (((digit(hi) << 4) | digit(lo)) & 0xFF);
    }

    private static int digit(final char c) {
        final int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Invalid hex character " + c);
        }
        return digit;
    }
}
