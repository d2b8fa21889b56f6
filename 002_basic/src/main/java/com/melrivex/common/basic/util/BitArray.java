package com.melrivex.common.basic.util;

/**
 * A fixed number of bits; bit 0 is the most significant, as in the long values it is read into.
 */
public class BitArray {
    private final boolean[] bits;

    public BitArray(int size) {
        bits = new boolean[size];
    }

    /**
     * Writes the lowest count bits of value (count at most 64) at offset, highest first.
     */
    public void set(int offset, int count, long value) {
        for (int i = 0; i < count; i++) {
            // For example, set(0, 3, 5) writes true, false, true; writing past the end throws
            // ArrayIndexOutOfBoundsException.
            bits[offset + i] = ((value >>> (count - 1 - i)) & 1L) != 0;
        }
    }

    /**
     * Moves the count bits at offset n places toward the end; the n bits they leave are cleared.
     */
    public void shr(int offset, int count, int n) {
        // Bits are copied from the end backwards so that none is overwritten before it is read;
        // the array needs room for offset + count + n.
        for (int i = offset + count - 1; i >= offset; i--) {
            bits[i + n] = bits[i];
        }
        for (int i = offset; i < offset + n; i++) {
            bits[i] = false;
        }
    }

    /**
     * The bits as longs, 64 a long; a last partial long is filled from its high end.
     */
    public long[] toLongArray() {
        // The count rounds up, so 65 bits give 2 longs.
        long[] values = new long[(bits.length + 63) / 64];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                // Bit 0 goes to the sign bit of values[0], and bit 64 to the sign bit of
                // values[1].
                values[i / 64] |= 1L << (63 - i % 64);
            }
        }
        return values;
    }
}
