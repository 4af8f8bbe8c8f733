/*
 * Connects the SRP270 printer service to a parallel port through javax.comm. openConnection looks
 * up the named port, opens it and its streams, registers this object for port errors and tells the
 * printer service that the parallel port is in use; closeConnection undoes those steps. The write
 * methods send raw bytes, and read returns one byte, or 0 when there is no input stream. When the
 * port signals an error, parallelEvent runs PrnReportStatusEvent, which sends four status
 * requests, reads one reply byte after each, and updates the service's receipt-empty flag, error
 * properties and status events.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

/**
 * Parallel port connection for the SRP270 printer.
 */
public class SRP270ParallelPort extends  SRP270BasePort implements ParallelPortEventListener {

    private ParallelPort parallelPort;
    private InputStream in;
    private OutputStream out;
    boolean portopen = false;
    /**
     * Holds only the port name here; the no-argument constructor sets neither the name nor
     * printerService.
     */
    private SRP270PortInformation portInfo = new SRP270PortInformation();
    private CommPortIdentifier portId;
    /**
     * Remembered so flush can reopen with the same value; it serves both as the open wait and as
     * the receive timeout, in milliseconds.
     */
    private int timeout = 0;

    public SRP270ParallelPort(SRP270POSPrinterService printerService, String portName) {
        portInfo.setPortName(portName);
        this.printerService=printerService;
    }
    public SRP270ParallelPort() {
    }

    /**
     * Opens the parallel port, its streams and the error event listener.
     * @param timeout open and receive timeout
     * @throws JposException if the port cannot be opened or set up
     */

    public void openConnection(int timeout) throws JposException {
        this.timeout = timeout;
        try {
            portId = CommPortIdentifier.getPortIdentifier(portInfo.getPortName());
        }
        catch (NoSuchPortException e) {
            throw new JposException(JposConst.JPOS_E_NOEXIST,"PortName: " + portInfo.getPortName() + " not found",e);
        }
        try {
            // The owner name passed here is what another application sees from getCurrentOwner if
            // it tries to open the same port.
            parallelPort = (ParallelPort) portId.open ("SRP350 Parallel Port Device Service", timeout);
        }
        catch (PortInUseException e) {
            throw new JposException(JposConst.JPOS_E_CLAIMED,portInfo.getPortName() + " is in use by " + portId.getCurrentOwner(),e);
        }

        try {
            out = parallelPort.getOutputStream();
        }
        catch (IOException e) {
            // The port is closed before failing, so it is not left held when no output stream can
            // be obtained.
            parallelPort.close();
            throw new JposException(JposConst.JPOS_E_FAILURE,"Error opening output streams",e);
        }
        // A missing input stream is tolerated: in stays null and read then returns 0, so status
        // polling sees 0 rather than -1.
        try {
            in = parallelPort.getInputStream();
        }
        catch (IOException e) {
        }
        try {
            parallelPort.addEventListener (this);
        }
        catch (TooManyListenersException e) {
            parallelPort.close();
            throw new JposException(JposConst.JPOS_E_FAILURE,"Error in adding event listener");
        }

        // Error notifications are switched on so that the port calls parallelEvent when it reports
        // an error.
        parallelPort.notifyOnError (true);

        try {
            parallelPort.enableReceiveTimeout(timeout);
        }
        catch (UnsupportedCommOperationException e) {
            parallelPort.removeEventListener();
            parallelPort.close();
            throw new JposException(JposConst.JPOS_E_FAILURE,"Enable receive timeout error ",e);
        }
        // Set last, so portopen becomes true only once every step above has succeeded.
        portopen = true;
        this.printerService.setisParallelPort(true);
    }

    /**
     * Returns quietly when not open, so a close after a failed open does nothing; otherwise the
     * streams are closed before the listener is removed and the port is closed.
     */
    public void closeConnection() throws JposException{
        if(portopen == false) {
            return;
        }
        if (parallelPort != null) {
            try {
                out.close();
                if ( in != null ) {
                    in.close();
                }
            }
            catch (IOException e) {
                // A failed stream close still releases the listener and the port.
                parallelPort.removeEventListener();
                parallelPort.close();
                portopen = false;
                this.printerService.setisParallelPort(false);
                throw new JposException(JposConst.JPOS_E_FAILURE,"Error Closing i/o streams",e);
            }

            parallelPort.notifyOnError (false);
            parallelPort.removeEventListener();
            parallelPort.close();
        }
        portopen = false;
        this.printerService.setisParallelPort(false);
    }

    protected void finalize() throws Throwable {
        if ( parallelPort != null ) parallelPort.close();
        if ( in != null ) in.close();
        if ( out != null ) out.close();
        super.finalize();
    }

    public synchronized void write(byte b) throws IOException {
        if ( out != null ) {
            try {
                out.write(b);
            }
            catch (IOException e) {
                throw e;
            }
        }
    }

    public synchronized void write(byte[] b) throws IOException {
        if ( out != null ) {
            try {
                out.write(b);
            }
            catch (IOException e) {
                throw e;
            }
        }
    }

    public void write(String s) throws IOException {
        write(s.getBytes());
    }


    /**
     * Flushing is done by a full close and reopen, which drops the listener and streams and
     * creates new ones; the service is told the parallel port is off and then on again.
     */
    public void flush() throws JposException {
        closeConnection();
        openConnection(timeout);
    }

    public void waitForInput() {
    }

    /**
     * Returns one byte as 0 to 255, or -1 when the stream reports none.
     */
    public synchronized int read() throws IOException  {
        int result = 0;
        if ( in != null ) {
            try {
                result = in.read();
            }
            catch (IOException e) {
                throw e;
            }
        }

        return result;
    }

    private final int STATUS = 4;
    private SRP270POSPrinterService printerService = null;

    /**
     * Only PAR_EV_ERROR starts a status poll; the listener method cannot pass a checked
     * JposException on, so one thrown by the poll is dropped.
     */
    public void parallelEvent (ParallelPortEvent event) {
        switch (event.getEventType () ) {
            case ParallelPortEvent.PAR_EV_ERROR:
                try {
                    PrnReportStatusEvent(STATUS);
                }
                catch (JposException ignore) {
                }
                break;
        }
    }

    byte[] status1 = { 0x10, 0x04, 0x01};
    byte[] status2 = { 0x10, 0x04, 0x02};
    byte[] status3 = { 0x10, 0x04, 0x03};
    byte[] status4 = { 0x10, 0x04, 0x04};

    /**
     * Replies from the last poll are kept in these fields and overwritten on each poll.
     */
    byte read1,read2,read3,read4;
    /**
     * Reads the four printer status bytes and fires paper empty / paper ok
     * status updates.
     * @param detailStatus the status request; only STATUS is handled
     * @throws JposException on an i/o error
     */
    public void PrnReportStatusEvent(int detailStatus) throws JposException {
        // Requests and reads alternate in a fixed order, each write followed by a 50 ms pause and
        // one read, so reply n belongs to request n. An interrupted pause is ignored and the read
        // goes ahead.
        switch(detailStatus) {
            case STATUS:
                // The port stays locked from the first request to the last reply, so no other
                // write or read falls between a request and its reply.
                synchronized (this) {
                try {
                    write(status1);
                    try {
                        Thread.sleep(50);
                    }catch (Exception e) {
                    }

                    read1 = (byte) (read());
                    write(status2);
                    try {
                        Thread.sleep(50);
                    }catch (Exception e) {
                    }

                    read2 = (byte) (read());
                    write(status3);
                    try {
                        Thread.sleep(50);
                    }catch (Exception e) {
                        }

                    read3 = (byte) (read());
                    write(status4);
                    try {
                        Thread.sleep(50);
                    }catch (Exception e) {
                    }

                    read4 = (byte) (read());
                }catch (IOException e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE,"Error in i/o stream");
                }
                }

                // no status received
                if( (read1 == -1) && (read2 == -1) && (read3 == -1) && (read4 == -1) ) {
                    break;
                }

                if( (byte) (read1 & 0x08) == 0x08) {
                    // cover opened: no event is fired
                }
                // The receipt-empty flag is set even while events are frozen, but the error
                // properties and PTR_SUE_REC_EMPTY are set only when not frozen; the break ends the
                // poll, so no paper-ok event can follow in the same poll.
                if( (byte) (read4 & 0x60) == 0x60) { // paper out
                    this.printerService.setRecEmpty(true);
                    try {
                        if (this.printerService.getFreezeEvents() == false) {
                            this.printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                            this.printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                            this.printerService.setErrorString("PAPER EMPTY");
                            StatusUpdateEvent event = new
                            StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY);
                            this.printerService.getEventCallbacks().fireStatusUpdateEvent(event);
                        }
                    } catch (JposException e) {}
                    break;
                }
                else {
                    try {
                        // The PTR_SUE_REC_PAPEROK event, with PTR_EL_NONE, fires only on the change
                        // from empty to not empty; a poll with paper present and the flag already
                        // false does nothing. While frozen the flag is still cleared, so that
                        // change is not reported later.
                        if (this.printerService.getRecEmpty()) {
                            this.printerService.setRecEmpty(false);
                            if (this.printerService.getFreezeEvents() == false) {
                                this.printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                                this.printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                                this.printerService.setErrorString("No errors");
                                StatusUpdateEvent event = new
                                StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK);
                                this.printerService.getEventCallbacks().fireStatusUpdateEvent(event);
                            }
                        }
                    } catch (JposException e) {}
                }
        }
    }
}
