/*
 * Stand-in for javax.comm, which no registry serves. A parallel port on the streams of the named
 * device file; a read waits up to the receive timeout and gives -1 when nothing comes. A file has
 * no error line, so no ParallelPortEvent is raised.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class ParallelPort extends CommPort {
    private final FileInputStream in;
    private final FileOutputStream out;
    private ParallelPortEventListener listener;
    private volatile int timeout;

    ParallelPort(CommPortIdentifier identifier, String name) throws PortInUseException {
        super(identifier);
        try {
            out = new FileOutputStream(name);
            in = new FileInputStream(name);
        } catch (IOException e) {
            throw new PortInUseException(name + " cannot be opened: " + e.getMessage());
        }
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
        this.timeout = timeout;
    }

    public InputStream getInputStream() throws IOException {
        return new InputStream() {
            public int read() throws IOException {
                long end = System.currentTimeMillis() + timeout;
                while (timeout > 0 && in.available() == 0) {
                    if (System.currentTimeMillis() >= end)
                        return -1;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                return in.read();
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    public synchronized void addEventListener(ParallelPortEventListener parallelListener) throws TooManyListenersException {
        if (listener != null)
            throw new TooManyListenersException();
        listener = parallelListener;
    }

    public synchronized void removeEventListener() {
        listener = null;
    }

    public void notifyOnError(boolean enable) {
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // the streams are given up either way
        }
        super.close();
    }
}
