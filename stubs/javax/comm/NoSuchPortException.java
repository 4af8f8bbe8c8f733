/*
 * Stand-in for javax.comm, which no registry serves: only what the printer ports call.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String message) {
        super(message);
    }
}
