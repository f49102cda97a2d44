/*
 * Stand-in for the host tool set's xdc.rov.MemoryImage, which the host supplies at run time. Here
 * the target's memory is a byte array that starts at a given target address.
 */
package xdc.rov;

import java.util.Arrays;

/**
 * Target memory held in a byte array.
 */
public class MemoryImage {

    private final long baseAddr;
    private final byte[] bytes;
    private final int bitsPerChar;

    /**
     * Construct an image of target memory.
     *
     * @param baseAddr - the target address of the first byte, in target chars
     * @param bytes - the memory's contents
     * @param bitsPerChar - the width of a target char
     */
    public MemoryImage(long baseAddr, byte[] bytes, int bitsPerChar) {
        this.baseAddr = baseAddr;
        this.bytes = bytes;
        this.bitsPerChar = bitsPerChar;
    }

    /**
     * Read bytes of target memory.
     *
     * @param addr - the target address to read from, in target chars
     * @param len - the number of bytes to read
     * @param addrCheck - whether to check the address; the image has nothing outside it, so it
     *            always checks
     * @return - a copy of the bytes
     * @throws Exception - when any of the bytes lies outside the image
     */
    public byte[] readBytes(long addr, int len, boolean addrCheck) throws Exception {
        long start = (addr - baseAddr) * bitsPerChar / 8;
        if (start < 0 || start + len > bytes.length) {
            throw new Exception("cannot read " + len + " bytes at address 0x" + Long.toHexString(addr)
                    + ": outside the memory image");
        }
        return Arrays.copyOfRange(bytes, (int) start, (int) start + len);
    }
}
