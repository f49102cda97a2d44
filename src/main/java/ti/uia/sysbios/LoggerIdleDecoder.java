package ti.uia.sysbios;

import xdc.rov.MemoryImage;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.rta.HostEvent;
import xdc.rta.IEventMetaData;
import xdc.rta.MetaData;

/* 
 * This decoder inflates Idle based LoggerIdle records 
 * Note: this decoder works on only 32bit architectures. 
 */
public class LoggerIdleDecoder {

    /**
     * Output is off by default. When it is enabled, every decoded word and argument is printed to
     * stdout.
     */
    private static boolean isDebugPrintEnabled = false;
    private TargetDecoder targDec;
    private IEventMetaData meta;
    private int bitsPerChar;
    private boolean isBigEndian;

    private static final int UIAPACKET_HDRSIZE = 16;
    private static final int EVENTHDR_WORDSIZE = 4;

    /** The bit-mask used for the UIAPacket header type. */
    private static final int UIAPACKET_HDRTYPE_MASK = 0xf0;

    /** The bit-mask used for the UIAPacket endianness. */
    private static final int UIAPACKET_ENDIANNESS_MASK = 0x08;

    /** The bit-mask used for the UIAPacket length. */
    private static final int UIAPACKET_LENGTH_MASK = 0xffffff07;

    /** The bit-mask used for the UIAPacket header type. */
    private static final int UIAPACKET_HDRTYPE_MASK_BE = 0xf0000000;

    /** The bit-mask used for the UIAPacket endianness. */
    private static final int UIAPACKET_ENDIANNESS_MASK_BE = 0x08000000;

    /** The bit-mask used for the UIAPacket length. */
    private static final int UIAPACKET_LENGTH_MASK_BE = 0x07ffffff;

    /** The bit-mask used for the event header type. */
    private static final int EVENTHDR_HDRTYPE_MASK = 0xf8000000;

    /** The bit-mask used for the event header contents length. */
    private static final int EVENTHDR_LENGTH_MASK = 0x07ff0000;

    /** The bit-mask used for the event header sequence count. */
    private static final int EVENTHDR_SEQCOUNT_MASK = 0x0000ffff;

    /** The bit-mask used for the module Id. */
    private static final int EVENTHDR_MODULEID_MASK = 0x0000ffff;

    /** The bit-mask used for the event Id. */
    private static final int EVENTHDR_EVENTID_MASK = 0xffff0000;

    /** The value for HdrType_EventMask: Event with 32bit timestamp. */
    private static final int EVENTHDR_HDRTYPE_EVENT = 0;

    /** The value for HdrType_EventTimestamp64Mask: Event with 64bit timestamp. */
    private static final int EVENTHDR_HDRTYPE_EVENT_TIMESTAMP64 = 1;

    /**
     * Construct a LoggerIdleDecoder with the specified meta data
     * Note: this decoder works on only 32bit architectures. 
     */
    public LoggerIdleDecoder(MetaData meta) {
        this.meta = meta;
        this.bitsPerChar = meta.getBitsPerChar();
        this.targDec = new TargetDecoder(meta.getEndianess(), bitsPerChar);
        // Only the packet header masks depend on this flag. Event headers are decoded as whole
        // words, so they use one set of masks.
        this.isBigEndian = (meta.getEndianess() == TargetType.Endianess.BIG);
    }

    /**
     * Construct a LoggerIdleDecoder with the specified target info
     * Note: this decoder works on only 32bit architectures. 
     */
    public LoggerIdleDecoder(TargetType.Endianess endianess, int bitsPerChar, IEventMetaData meta) {
        this.meta = meta;
        this.bitsPerChar = bitsPerChar;
        this.targDec = new TargetDecoder(endianess, bitsPerChar);
        this.isBigEndian = (endianess == TargetType.Endianess.BIG);
    }

    /**
     * Decode the hdrType from the uia packet header
     * Note: this decoder works on only 32bit architectures. 
     */
    public int getPacketHdrType(MemoryImage image, long bufferAddr) throws Exception {
        // read in a uiaPacketHdr amount
        byte[] bytes = image.readBytes(bufferAddr, UIAPACKET_HDRSIZE, true);
        // decode the first word
        long word1 = targDec.decodeBytes(bytes, 0, 4, false);
        debugPrint("getPacketHdrType: word1 = " + "0x" + Long.toHexString(word1));

        long hdrType;
        // Both masks select the high four bits of the byte at bufferAddr. A little-endian decode
        // puts that byte in the low eight bits of word1, and a big-endian decode puts it in the
        // top eight. Only this first byte of the 16 read is used.
        if (isBigEndian) {
            // read the HdrType from the top bits of the word
            hdrType = LoggerIdleDecoder.readVal(word1, UIAPACKET_HDRTYPE_MASK_BE);
        } else {
            hdrType = LoggerIdleDecoder.readVal(word1, UIAPACKET_HDRTYPE_MASK);
        }
        debugPrint("getPacketHdrType: " + "hdrType = " + "0x" + Long.toHexString(hdrType));
        return (int) hdrType;
    }

    /**
     * Decode a single event starting at the given offset.
     * Note: this decoder works on only 32bit architectures. 
     */
    public HostEvent decodeEvent(byte[] eventBytes, int readpointer, int writePointer) {
        HostEvent evt = new HostEvent(meta);
        long word1, word2;
        // The header word and the second word must both lie before writePointer, which is 8 bytes
        // from readpointer.
        if ((writePointer < readpointer + 2 * EVENTHDR_WORDSIZE)) {
            System.out.println("ERROR: event header was less than two words!");
            return null;
        }

        // decode the first word
        word1 = targDec.decodeBytes(eventBytes, readpointer, EVENTHDR_WORDSIZE, false);
        debugPrint("UIA: in decodeEvent: word1 = " + "0x" + Long.toHexString(word1));

        // decode the second word
        word2 = targDec.decodeBytes(eventBytes, readpointer + EVENTHDR_WORDSIZE, EVENTHDR_WORDSIZE, false);
        debugPrint("UIA: in decodeEvent: word2 = " + "0x" + Long.toHexString(word2));

        // read the HdrType
        long hdrType = LoggerIdleDecoder.readVal(word1, EVENTHDR_HDRTYPE_MASK);
        // read the event length
        long eventLength = LoggerIdleDecoder.readVal(word1, EVENTHDR_LENGTH_MASK);
        // Length is in bytes and includes the header words. A zero length cannot be stepped over,
        // so the event is rejected.
        if (eventLength == 0) {
            System.out.println("ERROR: Decoded event with event length of 0!");
            return null;
        }
        // read the event sequence number
        evt.sequenceNum = LoggerIdleDecoder.readVal(word1, EVENTHDR_SEQCOUNT_MASK);

        debugPrint("UIA: in decodeEvent: " + "hdrType = " + hdrType + ", event length = " + eventLength);

        // this will be used to track where to start decoding the arguments
        int startOfArgs = 0;

        /* HdrType_EventTimestamp64Mask */
        if (hdrType == EVENTHDR_HDRTYPE_EVENT_TIMESTAMP64) {
            // This layout has four header words, and all of them must lie before writePointer.
            if (writePointer < readpointer + 4 * EVENTHDR_WORDSIZE) {
                System.out.println("ERROR: event header was less than four words!");
                return null;
            }
            // decode the 3rd word
            long word3 = targDec.decodeBytes(eventBytes, readpointer + 2 * EVENTHDR_WORDSIZE,
                    EVENTHDR_WORDSIZE, false);
            // In the 64-bit layout, word2 is the low timestamp half, word3 the high half and word4
            // holds the IDs, so args begin at byte 16. The 32-bit layout keeps the IDs in word2,
            // with args at byte 8. In both layouts the event ID is the upper 16 bits and the
            // module ID the lower 16 bits.
            debugPrint("UIA: in decodeEvent: word3 = " + "0x" + Long.toHexString(word3));
            // decode the 4th word
            long word4 = targDec.decodeBytes(eventBytes, readpointer + 3 * EVENTHDR_WORDSIZE,
                    EVENTHDR_WORDSIZE, false);
            debugPrint("UIA: in decodeEvent: word4 = " + "0x" + Long.toHexString(word4));

            // if MSB set, no timestamp (-1)
            if (word3 >= (Math.pow(2, 31))) {
                // A set top bit in the high timestamp word marks a missing timestamp.
                evt.timestamp = -1L;
            } else {
                // otherwise read the timestamp.
                evt.timestamp = (long) ((word3 * Math.pow(2, 32)) + word2);
            }

            // read in the evtID and moduleID
            evt.eventId = Math.abs((int) LoggerIdleDecoder.readVal(word4, EVENTHDR_EVENTID_MASK));
            evt.moduleId = Math.abs((int) LoggerIdleDecoder.readVal(word4, EVENTHDR_MODULEID_MASK));
            startOfArgs = 4 * EVENTHDR_WORDSIZE;
        } else if (hdrType == EVENTHDR_HDRTYPE_EVENT) {
            // read in the evtID and moduleID
            evt.eventId = Math.abs((int) LoggerIdleDecoder.readVal(word2, EVENTHDR_EVENTID_MASK));
            evt.moduleId = Math.abs((int) LoggerIdleDecoder.readVal(word2, EVENTHDR_MODULEID_MASK));
            startOfArgs = 2 * EVENTHDR_WORDSIZE;
        } else {
            // Unknown header types return null, and the message is printed only when debug output
            // is enabled.
            debugPrint("UIA: " + "ERROR in decodeEvent: Unsupported event type " + hdrType);
            return null;
        }

        // now, parse each arg in the argsbuffer
        int numArgs = 0;
        // The loop stops at the event's byte length or at the end of valid data, whichever comes
        // first, so a truncated event yields fewer args.
        for (int i = startOfArgs; (i < eventLength) && (readpointer + i < writePointer); i += EVENTHDR_WORDSIZE) {
            evt.args[numArgs] = (int) targDec.decodeBytes(eventBytes, readpointer + i, EVENTHDR_WORDSIZE, true);
            // event id 0: the first argument is the format address
            if (evt.eventId == 0 && numArgs == 0) {
                // This comes from the same word as args[0] but stays a long instead of being
                // narrowed to int.
                evt.formatAddr = targDec.decodeBytes(eventBytes, readpointer + i, EVENTHDR_WORDSIZE, false);
            }
            debugPrint("UIA: " + "in decodeEvent: " + "args[" + numArgs + "] = " + "0x"
                    + Integer.toHexString(evt.args[numArgs]));
            ++numArgs;
        }
        debugPrint("UIA: " + "returning from decodeEvent");
        return evt;
    }

    /**
     * Read the target buffer from memory.
     * 
     * If the trace is disabled after the wrap around occurred, the trace buffer
     * could start in the middle of the buffer at readPtr, wrap around and end
     * at writePtr.
     * 
     * Note: the address passed into this call should be in the same logical
     * units as the arguments; characters (8bits), shorts (16bits), or longs
     * (32bits), if the device has sizeof(char) = 2, or sizeof(char) = 4.
     * Otherwise the decoder code will break.
     * 
     * @param readPtr - Logical read-pointer address
     * @param bufferAddr - start of circular buffer
     * @param bufferEnd - end of circular buffer
     */
    public byte[] readTargetBuffer(MemoryImage image, long bufferAddr, long readPtr, long writePtr, long bufferEnd) throws Exception {
        debugPrint("LoggerIdleDecoder: " + "bufferAddr = " + "0x" + Long.toHexString(bufferAddr) + ", "
                + "readPtr = " + "0x" + Long.toHexString(readPtr) + " writePtr = " + "0x"
                + Long.toHexString(writePtr));

        // Pointers and bounds are in target chars, so pointer differences are scaled to byte
        // counts. 8-bit chars give 1 byte per char and 16-bit chars give 2.
        int bytesPerChar = bitsPerChar / 8;

        // first: check whether the data wraps around the end of the buffer
        if (writePtr > readPtr) {
            // we have a non-wrapped case: just read the data from readPtr to
            // writePtr
            // note: byte-addressed targets still return the data points as long
            // but
            // length is in byte
            int totalBytes = ((int) (writePtr - readPtr)) * bytesPerChar;
            debugPrint("LoggerIdleDecoder: " + "writePtr > readPtr. Reading at " + "0x"
                    + Long.toHexString(readPtr) + ", " + totalBytes + " bytes.");
            return image.readBytes(readPtr, totalBytes, true);
        }

        // otherwise we have a wrapped buffer case:
        // 1st part of the data: from readPtr to bufferEnd.
        // side note: the bufferEnd moves fwd by one 32 bit word

        long bytesPerSize_t = (Integer.SIZE / Byte.SIZE);
        // bufferEnd is the address of the last 32-bit word, so one word (4 bytes divided by
        // bytesPerChar chars) is added to get the exclusive end. With 8-bit chars, bufferAddr
        // 0x1000, bufferEnd 0x10FC, readPtr 0x1080 and writePtr 0x1010 give an end of 0x1100, a
        // first chunk of 0x80 bytes and a second chunk of 0x10 bytes.
        int bufferEndWords = (int) (bufferEnd + bytesPerSize_t / bytesPerChar);
        // Equal read and write pointers also reach this path, so the two chunks together span the
        // whole buffer starting at readPtr.
        int startDatabytes = (bufferEndWords - (int) (readPtr)) * bytesPerChar;
        // 2nd part of the data: from begin of buffer (bufferAddr) to writePtr
        int endDataBytes = ((int) (writePtr) - (int) (bufferAddr)) * bytesPerChar;

        // A negative chunk size means a pointer lies outside the buffer bounds. Null tells the
        // caller that nothing was read.
        if (startDatabytes < 0 || endDataBytes < 0 || (startDatabytes == 0 && endDataBytes == 0)) {
            debugPrint("LoggerIdleDecoder: " + "Unable to read buffer with given input: " + "bufferAddr = "
                    + Long.toHexString(bufferAddr) + ", " + "writePtr: " + Long.toHexString(writePtr) + ", "
                    + "readPtr: " + Long.toHexString(readPtr) + ", " + "bufferEnd: "
                    + Long.toHexString(bufferEnd));
            return null;
        }

        // read in the entire buffer
        byte[] rxDataBytes = image.readBytes(bufferAddr,
                (int) (bufferEndWords - bufferAddr) * bytesPerChar, true);

        // combine the two chunks
        byte[] decDataBytes = new byte[startDatabytes + endDataBytes];

        // now add in the first chunk
        int offset = (int) (readPtr - bufferAddr) * bytesPerChar;
        if (startDatabytes > 0) {
            System.arraycopy(rxDataBytes, offset, decDataBytes, 0, startDatabytes);
        }
        // add the second chunk
        if (endDataBytes > 0) {
            // The second chunk is appended after the first, so the result runs from readPtr to the
            // buffer end, then from the buffer start up to writePtr.
            System.arraycopy(rxDataBytes, 0, decDataBytes, startDatabytes, endDataBytes);
        }
        return decDataBytes;
    }

    /**
     * Gets the event length from an event header
     * 
     * @param dataBytes - the data buffer
     * @param readPointer - the read-pointer address
     * @return - the decoded event length
     */
    public int getEventLength(byte[] dataBytes, int readPointer) {
        long word1 = targDec.decodeBytes(dataBytes, readPointer, EVENTHDR_WORDSIZE, false);
        // read the event length
        long eventLen = LoggerIdleDecoder.readVal(word1, EVENTHDR_LENGTH_MASK);
        debugPrint("eventLen = " + "0x" + Long.toHexString(eventLen));
        return (int) eventLen;
    }

    /**
     * Gets the event header type from an event header
     * 
     * @param dataBytes - the data buffer
     * @param readPointer - the read-pointer address
     * @return - the decoded event header type
     */
    public int getEventHdrType(byte[] dataBytes, int readPointer) {
        long word1 = targDec.decodeBytes(dataBytes, readPointer, EVENTHDR_WORDSIZE, false);
        // read the HdrType
        long hdrType = LoggerIdleDecoder.readVal(word1, EVENTHDR_HDRTYPE_MASK);
        debugPrint("eventHdrType = " + "0x" + Long.toHexString(hdrType));
        return (int) hdrType;
    }

    /**
     * Returns the record count of the non-wrapped buffer part i.e. txChar[]
     * this returns the numRecords based on the event length field i.e. based on
     * the event header, not from the read/write pointers.
     * 
     * @param dataBytes - the data buffer
     * @param writeIndex - the write-pointer index into the data buffer
     * @return - result is an integer that represents the number of records.
     */
    public int getNumRecords(byte[] dataBytes, int writeIndex) {
        int i = 0, cnt = 0;
        int eventHdrAdr;
        // Records are counted by walking the length fields from index 0, independent of the read
        // and write pointers.
        while (i < writeIndex) {
            // read event header
            eventHdrAdr = i;
            long word1 = targDec.decodeBytes(dataBytes, eventHdrAdr, EVENTHDR_WORDSIZE, false);
            // read the event length
            int eventLength = (int) LoggerIdleDecoder.readVal(word1, EVENTHDR_LENGTH_MASK);
            // A zero length stops the walk, because stepping by it would never advance.
            if (eventLength > 0) {
                i = i + eventLength;
            } else {
                break;
            }
            // The count is taken after stepping, so a record that runs past writeIndex is still
            // counted. For example, lengths 12 and 20 with writeIndex 32 give 2.
            cnt++;
        }
        return (cnt);
    }

    /**
     * Read the value of the field in question.
     * 
     * @param value
     * @param mask
     * @return value of the field in question.
     */
    public static long readVal(long value, long mask) {
        // The int masks widen to long with sign extension, so a mask with bit 31 set (such as
        // 0xf8000000) gains ones above bit 31. The result stays within the 32-bit field only while
        // value has no bits above bit 31. For example, word 0x08140003 gives hdrType 1, length
        // 0x14 (20 bytes) and sequence 3.
        return (value & mask) >> LoggerIdleDecoder.getShiftCount(mask);
    }

    /**
     * Get a formatted string representation of the given HostEvent
     * 
     * @param evt - the event to represent
     * @return a string representation of evt
     */
    public static String getDebugMsg(HostEvent evt) {
        String res = "#" + evt.sequenceNum + ": EvtID=0x" + Integer.toHexString(evt.eventId) + " cyc="
                + evt.timestamp + " modID=0x" + Integer.toHexString(evt.moduleId) + " [";
        for (int i = 0; i < evt.args.length; i++) {
            // Only the first 8 entries of the args array are shown, followed by a single "..." if
            // the array is longer.
            if (i < 8) {
                if (i > 0) {
                    res += ", ";
                }
                res += "0x" + Integer.toHexString(Math.abs(evt.args[i]));
            } else if (i == 8) {
                res += "...";
            }
        }
        res += "]";
        return res;
    }

    /**
     * Find the starting bit of the mask
     * 
     * @param mask - a bit-mask
     * @return - the number of times the mask needs to be right shifted
     */
    public static int getShiftCount(long mask) {
        int i = 0;
        // The mask must be nonzero, because a zero mask never reaches a set bit and the loop never
        // ends. For example, 0x07ff0000 gives 16.
        while ((mask & 0x01) == 0) {
            mask = mask >> 1;
            i++;
        }
        return i;
    }

    /* get a human-readable event string from the given HostEvent */
    public String getReadableEvent(HostEvent evt) {
        return "[" + evt.timestamp + "] #" + evt.sequenceNum + ": "
                + getShortModName(meta.lookupModuleName(evt.moduleId)) + " " + evt.getEventMsg();
    }

    /* get the short module name from the full module name */
    public String getShortModName(String fullModName) {
        // For example, "a.b.C" gives "C". A name without a dot is returned whole.
        return fullModName.substring(fullModName.lastIndexOf('.') + 1, fullModName.length());
    }

    private static void debugPrint(String msg) {
        if (isDebugPrintEnabled) {
            System.out.println(msg);
        }
    }

}
