/*
 * Stand-in for the host tool set's xdc.rov.TargetType, which the host supplies at run time. Here it
 * holds only the byte orders a target can have.
 */
package xdc.rov;

/**
 * A target's type; here only its byte order.
 */
public class TargetType {

    /**
     * The order of a word's bytes in target memory.
     */
    public enum Endianess {
        /** The first byte of a word is its lowest. */
        LITTLE,
        /** The first byte of a word is its highest. */
        BIG
    }
}
