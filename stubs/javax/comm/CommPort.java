/*
 * Stand-in for javax.comm, which no registry serves: what SerialPort and ParallelPort share.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
    private final CommPortIdentifier identifier;

    CommPort(CommPortIdentifier identifier) {
        this.identifier = identifier;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

    /**
     * Gives the port back to its identifier, so that another owner can open it.
     */
    public void close() {
        identifier.release();
    }
}
