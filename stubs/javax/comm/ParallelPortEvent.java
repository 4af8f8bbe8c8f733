/*
 * Stand-in for javax.comm, which no registry serves: an error event of a ParallelPort.
 */
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {
    public static final int PAR_EV_ERROR = 1;

    private final int eventType;

    public ParallelPortEvent(ParallelPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
