/*
 * Stand-in for javax.comm, which no registry serves: only what the printer ports call.
 */
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
