/*
 * Stand-in for the host tool set's xdc.rta.HostEvent, which the host supplies at run time. Here it
 * holds one decoded event and formats its message from the meta data.
 */
package xdc.rta;

import java.util.Arrays;

/**
 * One event decoded from a target's logger.
 */
public class HostEvent {

    /** The event's sequence number. */
    public long sequenceNum;
    /** The event's timestamp, or -1 when it has none. */
    public long timestamp = -1;
    /** The event's id. */
    public int eventId;
    /** The id of the module that logged the event. */
    public int moduleId;
    /** The address of the message format, for events that carry one. */
    public long formatAddr;
    /** The event's args. */
    public int[] args = new int[8];

    private final IEventMetaData meta;

    /**
     * Construct an empty event.
     *
     * @param meta - the meta data that gives the event its message
     */
    public HostEvent(IEventMetaData meta) {
        this.meta = meta;
    }

    /**
     * @return - the event's message format from the meta data, filled in with the args
     */
    public String getEventMsg() {
        return String.format(meta.lookupEventMsg(eventId), Arrays.stream(args).boxed().toArray());
    }
}
