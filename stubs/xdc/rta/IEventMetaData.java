/*
 * Stand-in for the host tool set's xdc.rta.IEventMetaData, which the host supplies at run time. Here
 * it names the two look-ups the decoder and HostEvent make.
 */
package xdc.rta;

/**
 * The meta data that gives events their names and messages.
 */
public interface IEventMetaData {

    /**
     * Look up a module's full name.
     *
     * @param moduleId - the module's id
     * @return - the module's full name, such as "robot.arm.Motor"
     */
    String lookupModuleName(int moduleId);

    /**
     * Look up an event's message format.
     *
     * @param eventId - the event's id
     * @return - the message format, for String.format with the event's args
     */
    String lookupEventMsg(int eventId);
}
