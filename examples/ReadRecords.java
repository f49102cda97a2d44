/*
 * Reads a logger buffer out of a memory dump and prints its records, as a host does. Run it after
 * the build:
 *
 *     java -cp target/classes examples/ReadRecords.java <meta.properties> <memory.bin> <bufferAddr> <readPtr> <writePtr> <bufferEnd>
 *
 * The dump holds the target's memory from bufferAddr on; the addresses may be written as 0x...
 */
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import ti.uia.sysbios.LoggerIdleDecoder;
import xdc.rov.MemoryImage;
import xdc.rta.HostEvent;
import xdc.rta.MetaData;

public class ReadRecords {

    /**
     * Print the records of the logger buffer in a memory dump, one line each.
     *
     * @param args - the meta data file, the dump, bufferAddr, readPtr, writePtr and bufferEnd
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            props.load(reader);
        }
        MetaData meta = new MetaData(props);
        long bufferAddr = Long.decode(args[2]);
        // The dump starts at bufferAddr, so that address is the image's base; the meta data's char
        // width turns target addresses into byte offsets.
        MemoryImage image = new MemoryImage(bufferAddr, Files.readAllBytes(Path.of(args[1])), meta.getBitsPerChar());
        LoggerIdleDecoder decoder = new LoggerIdleDecoder(meta);
        byte[] buffer = decoder.readTargetBuffer(image, bufferAddr, Long.decode(args[3]), Long.decode(args[4]),
                Long.decode(args[5]));
        if (buffer == null) {
            System.out.println("Nothing was read: the pointers do not lie within the buffer.");
            return;
        }
        int offset = 0;
        while (offset < buffer.length) {
            HostEvent evt = decoder.decodeEvent(buffer, offset, buffer.length);
            // decodeEvent gives null for a record that runs past the data, has a zero length or
            // has an unknown header type, so the walk stops there.
            if (evt == null) {
                break;
            }
            System.out.println(decoder.getReadableEvent(evt));
            // Each step moves by the record's own length field; decodeEvent has already rejected a
            // zero length, which would otherwise never advance.
            offset += decoder.getEventLength(buffer, offset);
        }
    }
}
