/*
 * Stand-in for javax.comm, which no registry serves. A port is named by its device path; it exists
 * when that file exists. Names starting with "LPT" open as a ParallelPort, all others as a
 * SerialPort. One owner at a time holds a port within this program.
 */
package javax.comm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommPortIdentifier {
    private static final Map<String, CommPortIdentifier> identifiers = new HashMap<>();

    private final String name;
    private String owner;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        if (!new File(name).exists())
            throw new NoSuchPortException(name);
        synchronized (identifiers) {
            return identifiers.computeIfAbsent(name, CommPortIdentifier::new);
        }
    }

    /**
     * Waits up to timeout milliseconds for the current owner to close the port.
     */
    public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
        long end = System.currentTimeMillis() + timeout;
        while (owner != null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new PortInUseException(name + " is owned by " + owner);
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new PortInUseException(name + " is owned by " + owner);
            }
        }
        CommPort port = name.startsWith("LPT") ? new ParallelPort(this, name) : new SerialPort(this, name);
        owner = appName;
        return port;
    }

    public synchronized String getCurrentOwner() {
        return owner;
    }

    synchronized void release() {
        owner = null;
        notifyAll();
    }
}
