/*
 * Stand-in for javax.comm, which no registry serves: a line event of a SerialPort.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int CTS = 1;
    public static final int RI = 2;
    public static final int OE = 3;
    public static final int PE = 4;
    public static final int FE = 5;
    public static final int BI = 6;
    public static final int DSR = 7;
    public static final int DATA_AVAILABLE = 8;

    private final int eventType;

    /**
     * Unlike javax.comm's constructor, this takes no old and new line value.
     */
    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
