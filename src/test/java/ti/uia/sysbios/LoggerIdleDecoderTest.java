/*
 * Checks the logger decoder against hand-built target memory. Helpers make meta data for a
 * little-endian target with 8-bit chars, records as little-endian words, and dumps whose bytes
 * count up. Each test builds its own decoder from these and asserts on the header fields, buffer
 * copies, bit fields and text it gets back.
 */
package ti.uia.sysbios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import xdc.rov.MemoryImage;
import xdc.rov.TargetType;
import xdc.rta.HostEvent;
import xdc.rta.MetaData;

public class LoggerIdleDecoderTest {

    /** Meta data of a little-endian target with 8-bit chars, one module and one event. */
    private static MetaData meta() {
        Properties props = new Properties();
        props.setProperty("bitsPerChar", "8");
        props.setProperty("endianess", "LITTLE");
        // Module 0x8001 and event 0x1234 are the ids that the records below carry in their second
        // word, so the text test finds both a name and a format.
        props.setProperty("module.0x8001", "robot.arm.Motor");
        props.setProperty("event.0x1234", "move to %d at speed %d");
        return new MetaData(props);
    }

    /** The given 32-bit words as little-endian target bytes. */
    private static byte[] words(int... values) {
        // Each int takes four bytes, lowest first, so words(0x12348001) gives 01 80 34 12.
        ByteBuffer buf = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.stream(values).forEach(buf::putInt);
        return buf.array();
    }

    /** Bytes whose values are their indexes. */
    private static byte[] counting(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // From index 0x80 on, the cast yields negative bytes, so the tests compare against
            // (byte) 0x80 and (byte) 0xff.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    public void packetHdrTypeIsTheHighNibbleOfTheFirstByte() throws Exception {
        byte[] header = new byte[16];
        header[0] = 0x3a;
        // Byte 3 is the top byte of the first little-endian word, and its high nibble is 5. Both
        // decoders must still give 3, so the type is taken from byte 0 whatever the byte order.
        header[3] = 0x5c;
        MemoryImage image = new MemoryImage(0x2000, header, 8);
        assertEquals(3, new LoggerIdleDecoder(meta()).getPacketHdrType(image, 0x2000));
        LoggerIdleDecoder big = new LoggerIdleDecoder(TargetType.Endianess.BIG, 8, meta());
        assertEquals(3, big.getPacketHdrType(image, 0x2000));
    }

    @Test
    public void readTargetBufferReadsStraightAndWrappedData() throws Exception {
        LoggerIdleDecoder decoder = new LoggerIdleDecoder(meta());
        MemoryImage image = new MemoryImage(0x1000, counting(0x100), 8);

        assertArrayEquals(Arrays.copyOfRange(counting(0x100), 0x10, 0x20),
                decoder.readTargetBuffer(image, 0x1000, 0x1010, 0x1020, 0x10fc));

        // The read pointer lies past the write pointer, so the result is 0x1080 up to the buffer's
        // end (0x80 bytes) followed by 0x1000 up to 0x1010 (0x10 bytes), 0x90 in all. The last of
        // the first part is 0xff, so the word at bufferEnd 0x10fc is read too.
        byte[] wrapped = decoder.readTargetBuffer(image, 0x1000, 0x1080, 0x1010, 0x10fc);
        assertEquals(0x90, wrapped.length);
        assertEquals((byte) 0x80, wrapped[0]);
        assertEquals((byte) 0xff, wrapped[0x7f]);
        assertEquals(0x00, wrapped[0x80]);
        assertEquals(0x0f, wrapped[0x8f]);

        // A write pointer below bufferAddr gives null.
        assertNull(decoder.readTargetBuffer(image, 0x1000, 0x1080, 0x0ff0, 0x10fc));

        Properties wide = new Properties();
        wide.setProperty("bitsPerChar", "16");
        wide.setProperty("endianess", "LITTLE");
        // Addresses count 16-bit chars, so 0x840, 0x808 and 0x87e are bytes 0x80, 0x10 and 0xfc,
        // and the result matches the 8-bit case.
        byte[] chars16 = new LoggerIdleDecoder(new MetaData(wide))
                .readTargetBuffer(new MemoryImage(0x800, counting(0x100), 16), 0x800, 0x840, 0x808, 0x87e);
        assertEquals(144, chars16.length);
        assertEquals((byte) 0x80, chars16[0]);
        assertEquals((byte) 0xff, chars16[127]);
        assertEquals(0x00, chars16[128]);
        assertEquals(0x0f, chars16[143]);
    }

    @Test
    public void decodeEventReadsBothLayoutsAndRejectsBadHeaders() {
        LoggerIdleDecoder decoder = new LoggerIdleDecoder(meta());

        // 0x00100005: type 0 in the top 5 bits, length 0x10 in the next 11 and sequence number 5
        // in the low 16. The second word holds event 0x1234 high and module 0x8001 low.
        byte[] twoWord = words(0x00100005, 0x12348001, 10, -3);
        HostEvent evt = decoder.decodeEvent(twoWord, 0, twoWord.length);
        assertEquals(5, evt.sequenceNum);
        assertEquals(-1, evt.timestamp);
        assertEquals(0x1234, evt.eventId);
        assertEquals(0x8001, evt.moduleId);
        assertEquals(10, evt.args[0]);
        assertEquals(-3, evt.args[1]);

        // Type 1 with length 0x14 (20 bytes). Words 2 and 3 form a 64-bit timestamp, low word
        // first: 0x2_00000010.
        byte[] stamped = words(0x08140007, 0x10, 0x2, 0x12348001, 42);
        evt = decoder.decodeEvent(stamped, 0, stamped.length);
        assertEquals(0x200000010L, evt.timestamp);
        assertEquals(0x1234, evt.eventId);
        assertEquals(0x8001, evt.moduleId);
        assertEquals(42, evt.args[0]);
        // A high timestamp word with its top bit set gives timestamp -1.
        byte[] unstamped = words(0x08140007, 0x10, 0x80000002, 0x12348001, 42);
        assertEquals(-1, decoder.decodeEvent(unstamped, 0, unstamped.length).timestamp);

        // Type 0, length 12. The third word is read as an unsigned format address.
        byte[] formatted = words(0x000c0001, 0x00008001, 0x80001234);
        assertEquals(0x80001234L, decoder.decodeEvent(formatted, 0, formatted.length).formatAddr);

        // Rejected in turn: a limit of 7 that is shorter than the 16-byte record, a length field
        // of 0, and type 2.
        assertNull(decoder.decodeEvent(twoWord, 0, 7));
        assertNull(decoder.decodeEvent(words(0x00000005, 0x12348001), 0, 8));
        assertNull(decoder.decodeEvent(words(0x10100005, 0x12348001, 1, 2), 0, 16));
    }

    @Test
    public void recordsAreWalkedByTheirLengthFields() {
        LoggerIdleDecoder decoder = new LoggerIdleDecoder(meta());
        byte[] records = words(0x000c0001, 0x12348001, 1, 0x08140002, 0x10, 0, 0x12348001, 2);
        assertEquals(20, decoder.getEventLength(records, 12));
        assertEquals(1, decoder.getEventHdrType(records, 12));
        assertEquals(2, decoder.getNumRecords(records, 32));
        // The second record starts at 12, inside the 20-byte limit, so it still counts.
        assertEquals(2, decoder.getNumRecords(records, 20));
        // The trailing zero word, with length 0, ends the count.
        assertEquals(1, decoder.getNumRecords(words(0x000c0001, 0x12348001, 1, 0), 16));
    }

    @Test
    public void bitFieldsAreMaskedAndShiftedDown() {
        // 0x08140003 & 0xf8000000 is 0x08000000, which shifts down by 27 to 1.
        assertEquals(1, LoggerIdleDecoder.readVal(0x08140003L, 0xf8000000));
        assertEquals(0x14, LoggerIdleDecoder.readVal(0x08140003L, 0x07ff0000));
        assertEquals(3, LoggerIdleDecoder.readVal(0x08140003L, 0x0000ffff));
        assertEquals(16, LoggerIdleDecoder.getShiftCount(0x07ff0000));
        assertEquals(0, LoggerIdleDecoder.getShiftCount(0x0000ffff));
    }

    @Test
    public void eventTextShowsIdsArgsModuleAndMessage() {
        LoggerIdleDecoder decoder = new LoggerIdleDecoder(meta());
        byte[] bytes = words(0x00100005, 0x12348001, 10, -3);
        HostEvent evt = decoder.decodeEvent(bytes, 0, bytes.length);
        // The debug text shows each arg in hex with its sign dropped (-3 as 0x3), and the unused
        // args as 0x0.
        assertEquals("#5: EvtID=0x1234 cyc=-1 modID=0x8001 [0xa, 0x3, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0]",
                LoggerIdleDecoder.getDebugMsg(evt));
        // The readable form gives the timestamp, the last segment of the module name, and the
        // format filled with the signed args.
        assertEquals("[-1] #5: Motor move to 10 at speed -3", decoder.getReadableEvent(evt));
    }
}
