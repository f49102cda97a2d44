/*
 * Stand-in for the host tool set's xdc.rov.TargetDecoder, which the host supplies at run time. Here
 * it builds numbers from bytes read out of target memory, in the target's byte order.
 */
package xdc.rov;

/**
 * Turns bytes of target memory into numbers.
 */
public class TargetDecoder {

    private final TargetType.Endianess endianess;

    /**
     * Construct a decoder for a target. Sizes and offsets given to it are in bytes, so the char
     * width does not change how it decodes.
     *
     * @param endianess - the target's byte order
     * @param bitsPerChar - the width of a target char
     */
    public TargetDecoder(TargetType.Endianess endianess, int bitsPerChar) {
        this.endianess = endianess;
    }

    /**
     * Build a number from bytes in the target's byte order.
     *
     * @param bytes - the bytes read from the target
     * @param offset - the index of the number's first byte
     * @param size - the number of bytes in the number
     * @param signed - whether the number is sign-extended from its top bit
     * @return - the number; unsigned when signed is false
     */
    public long decodeBytes(byte[] bytes, int offset, int size, boolean signed) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int index = (endianess == TargetType.Endianess.LITTLE) ? offset + size - 1 - i : offset + i;
            value = (value << 8) | (bytes[index] & 0xff);
        }
        if (signed && size < 8) {
            int unusedBits = 64 - 8 * size;
            value = (value << unusedBits) >> unusedBits;
        }
        return value;
    }
}
