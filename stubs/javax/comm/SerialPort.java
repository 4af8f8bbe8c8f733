/*
 * Stand-in for javax.comm, which no registry serves. A serial port handed on to jSerialComm: it
 * opens the device path, sets the line, reads with the receive timeout (-1 when nothing comes) and
 * passes jSerialComm's line events on as SerialPortEvents for the kinds asked for by notifyOn....
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * Unlike the javax.comm SerialPort, this stub has no flow control mode, no DTR or RTS setters and
 * no notifyOnDataAvailable, notifyOnOutputEmpty or notifyOnCarrierDetect.
 */
public class SerialPort extends CommPort {
    public static final int DATABITS_5 = 5;
    public static final int DATABITS_6 = 6;
    public static final int DATABITS_7 = 7;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    /** jSerialComm's stop bit codes, indexed by the STOPBITS values above. */
    private static final int[] STOP_BITS = {0, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
        com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS, com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS};

    /** Pairs of a jSerialComm listening event and the SerialPortEvent type it becomes. */
    private static final int[][] EVENTS = {
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CTS, SerialPortEvent.CTS},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR, SerialPortEvent.DSR},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_RING_INDICATOR, SerialPortEvent.RI},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT, SerialPortEvent.BI},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FRAMING_ERROR, SerialPortEvent.FE},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_PARITY_ERROR, SerialPortEvent.PE},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_FIRMWARE_OVERRUN_ERROR, SerialPortEvent.OE},
        {com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_SOFTWARE_OVERRUN_ERROR, SerialPortEvent.OE}};

    private final com.fazecast.jSerialComm.SerialPort port;
    private SerialPortEventListener listener;
    /** The listening events that notifyOn... has switched on. */
    private volatile int notifyMask;

    SerialPort(CommPortIdentifier identifier, String name) throws PortInUseException {
        super(identifier);
        port = com.fazecast.jSerialComm.SerialPort.getCommPort(new File(name).getAbsolutePath());
        if (!port.openPort())
            throw new PortInUseException(name + " cannot be opened");
    }

    /**
     * Declares no PARITY_MARK or PARITY_SPACE as javax.comm does, though any parity number is
     * passed on to jSerialComm unchanged.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException {
        if (stopBits < 1 || stopBits >= STOP_BITS.length
            || !port.setComPortParameters(baudRate, dataBits, STOP_BITS[stopBits], parity))
            throw new UnsupportedCommOperationException(baudRate + "," + dataBits + "," + stopBits + "," + parity);
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0))
            throw new UnsupportedCommOperationException("receive timeout " + timeout);
    }

    public InputStream getInputStream() throws IOException {
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                int count = port.readBytes(one, 1);
                if (count < 0)
                    throw new IOException("read failed on " + port.getSystemPortPath());
                return count == 0 ? -1 : one[0] & 0xff;
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] data, int offset, int length) throws IOException {
                while (length > 0) {
                    int count = port.writeBytes(data, length, offset);
                    if (count < 0)
                        throw new IOException("write failed on " + port.getSystemPortPath());
                    offset += count;
                    length -= count;
                }
            }
        };
    }

    /**
     * Only the eight line events in EVENTS are subscribed, so unlike javax.comm no DATA_AVAILABLE,
     * OUTPUT_BUFFER_EMPTY or CD event ever reaches the listener.
     */
    public synchronized void addEventListener(SerialPortEventListener serialListener) throws TooManyListenersException {
        if (listener != null)
            throw new TooManyListenersException();
        listener = serialListener;
        int all = 0;
        for (int[] event : EVENTS)
            all |= event[0];
        final int listening = all;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return listening;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                for (int[] kind : EVENTS) {
                    SerialPortEventListener current = listener;
                    if ((event.getEventType() & notifyMask & kind[0]) != 0 && current != null)
                        current.serialEvent(new SerialPortEvent(SerialPort.this, kind[1]));
                }
            }
        });
    }

    public synchronized void removeEventListener() {
        port.removeDataListener();
        listener = null;
    }

    private void notifyOn(int event, boolean enable) {
        notifyMask = enable ? notifyMask | event : notifyMask & ~event;
    }

    public void notifyOnCTS(boolean enable) {
        notifyOn(EVENTS[0][0], enable);
    }

    public void notifyOnDSR(boolean enable) {
        notifyOn(EVENTS[1][0], enable);
    }

    public void notifyOnRingIndicator(boolean enable) {
        notifyOn(EVENTS[2][0], enable);
    }

    public void notifyOnBreakInterrupt(boolean enable) {
        notifyOn(EVENTS[3][0], enable);
    }

    public void notifyOnFramingError(boolean enable) {
        notifyOn(EVENTS[4][0], enable);
    }

    public void notifyOnParityError(boolean enable) {
        notifyOn(EVENTS[5][0], enable);
    }

    public void notifyOnOverrunError(boolean enable) {
        notifyOn(EVENTS[6][0] | EVENTS[7][0], enable);
    }

    public void close() {
        port.closePort();
        super.close();
    }
}
