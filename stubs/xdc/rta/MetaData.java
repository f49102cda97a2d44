/*
 * Stand-in for the host tool set's xdc.rta.MetaData, which the host supplies at run time. Here the
 * program's meta data is read from Properties: bitsPerChar, endianess (LITTLE or BIG), and
 * module.0x<id> and event.0x<id> with the id in lower-case hex.
 */
package xdc.rta;

import java.util.Properties;

import xdc.rov.TargetType;

/**
 * The program's meta data, read from Properties.
 */
public class MetaData implements IEventMetaData {

    private final Properties props;

    /**
     * Construct the meta data from Properties.
     *
     * @param props - the meta data's keys and values
     */
    public MetaData(Properties props) {
        this.props = props;
    }

    /**
     * @return - the width of a target char, from key bitsPerChar
     */
    public int getBitsPerChar() {
        return Integer.parseInt(props.getProperty("bitsPerChar"));
    }

    /**
     * @return - the target's byte order, from key endianess
     */
    public TargetType.Endianess getEndianess() {
        return TargetType.Endianess.valueOf(props.getProperty("endianess"));
    }

    /** Look up key module.0x<id>. */
    @Override
    public String lookupModuleName(int moduleId) {
        return props.getProperty("module.0x" + Integer.toHexString(moduleId));
    }

    /** Look up key event.0x<id>. */
    @Override
    public String lookupEventMsg(int eventId) {
        return props.getProperty("event.0x" + Integer.toHexString(eventId));
    }
}
