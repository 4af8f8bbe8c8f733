/*
 * Drives the printer over a javax.comm serial port. openConnection looks up the named port and
 * claims it, applies the line settings when a baud rate is set, opens both streams, registers this
 * object for line events and sets the receive timeout. The write and read methods pass bytes
 * straight to those streams. On a break, CTS or ring-indicator event, serialEvent runs a
 * four-command status query through PrnReportStatusEvent and updates the printer service's
 * receipt-empty state, firing a status update event when the paper state changes. flush and
 * closeConnection depend on the portopen flag and the saved timeout.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

/*
 * Serial Port communication class for the printer
 */
public class SRP270SerialPort extends SRP270BasePort
    implements SerialPortEventListener {

   /**
    * The actual serial port
    */
    private SerialPort serialPort;

   /**
    * The input and output streams
    */
    private InputStream in;
    private OutputStream out;
    /**
     * Set only at the end of a fully successful openConnection; closeConnection does nothing while
     * it is false, so a second close is harmless.
     */
    private boolean portopen = false;

   /**
    * The serial port information
    */
    private SRP270PortInformation portInfo = new SRP270PortInformation();

   private CommPortIdentifier portId;
   /**
    * Remembered by openConnection so flush can reopen the port with the same timeout.
    */
   private int timeout = 0;


/*
 * Creates an unconfigured SRP270SerialPort object.
 */

    public SRP270SerialPort() {
        super();
    }
    
/*
 * Creates a port with the given settings for the given printer service.
 */

    public SRP270SerialPort(SRP270POSPrinterService printerService,
            String portName, String baudRate, String stopBits,
            String dataBits, String parity) {
        super();
	// The settings are only stored here and are applied when openConnection runs; no port is
	// touched by the constructor.
	portInfo.setPortName(portName);
	portInfo.setBaudRate(baudRate);
	portInfo.setStopBits(stopBits);
	portInfo.setDataBits(dataBits);
	portInfo.setParity(parity);
        // PrnReportStatusEvent needs the service to set receipt-empty state and fire events; the
        // no-argument constructor leaves it null.
        this.printerService = printerService;
    }

   /**
    * Open the resource  and prepare for writing
    *
    * @param timeout In milliseconds
    * @exception JposException
    */
    public void openConnection(int timeout) throws JposException {
	// The same value is used twice: as the wait for port ownership in portId.open and as the
	// receive timeout for reads.
	this.timeout = timeout;
        /*
         * Try to get the CommPortIdentifier
         */

	try {
        	portId = CommPortIdentifier.getPortIdentifier(
                portInfo.getPortName());
        } catch (NoSuchPortException e) {
            throw new JposException(
                JposConst.JPOS_E_NOEXIST,
                "PortName: " + portInfo.getPortName() + " not found",
                e);
        }
	try {
            // open waits up to timeout milliseconds for another owner to release the port; if it
            // is still held, the error names that owner.
            serialPort = 
                (SerialPort)portId.open("SRP350 Device Service", timeout);
	} catch (PortInUseException e) {
            throw new JposException(
                JposConst.JPOS_E_CLAIMED,
                portInfo.getPortName() + " is in use by "
                + portId.getCurrentOwner(),
                e);
	}
        
       /*
        * If no baud rate was configured, leave the port parameters as they are.
        */

	try {
            // A baud rate of 0 leaves the port's existing parameters in place; otherwise all four
            // values are applied together, and a rejected combination closes the port before the
            // error is thrown, releasing it.
            if (portInfo.getBaudRate() != 0) {
                serialPort.setSerialPortParams(portInfo.getBaudRate(),
                    portInfo.getDataBits(), portInfo.getStopBits(),
                    portInfo.getParity());
            }
	} catch (UnsupportedCommOperationException e) {
            serialPort.close();
            throw new JposException(
                JposConst.JPOS_E_ILLEGAL,
                "Unable to set Serial Params( " + e.getMessage() + ")",
                e);
	}     
       /*
        * Ask for the OutputStream
        */
	try {
            // Without the output stream no write can reach the printer, so this failure closes the
            // port and is fatal.
            out = serialPort.getOutputStream();
	} catch (IOException e) {
            serialPort.close();
            throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "Error opening output streams",
                e);
	}     
       /*
        * Ask for the InputStream
        */
	try {
            in = serialPort.getInputStream();
	} catch (IOException e) {
	}     
       /*
        * Add the serial Event  Listener
        */
	try {
            // Registering this object routes line events to serialEvent; javax.comm allows one
            // listener per port, hence TooManyListenersException.
            serialPort.addEventListener(this);
	} catch (TooManyListenersException e) {
            serialPort.close();
            throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "Error in adding serial Listener");
	}     
       /*
        * This notifies on UART Break, Clear to Send, Data Set Ready,
        * Ring Indicator, Overrun Error, Parity Error, and Framing Error.
        */
	serialPort.notifyOnBreakInterrupt(true);
	serialPort.notifyOnCTS(true);
	serialPort.notifyOnDSR(true);
	serialPort.notifyOnRingIndicator(true);
	serialPort.notifyOnOverrunError(true);
	serialPort.notifyOnFramingError(true);
	serialPort.notifyOnParityError(true);
        try {
            // With the receive timeout enabled, a read waits at most timeout milliseconds for a
            // byte, which bounds the status reads in PrnReportStatusEvent.
            serialPort.enableReceiveTimeout(timeout);
        } catch ( UnsupportedCommOperationException e) {
                serialPort.removeEventListener();
                serialPort.close();
                throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "Enable receive timeout error ",e); 
        }
	portopen = true;
    }

   /**
    * Close the resource and clean up
    * @exception JposException
    */
    public void closeConnection() throws JposException {
        if (!portopen)
            return;
	if (serialPort != null) {
            try {
                // Streams are closed first, then notifications are switched off and the listener
                // removed so no event arrives for a closed port; serialPort.close comes last and
                // releases ownership.
                out.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                // A failed stream close still releases the listener and the port.
                serialPort.removeEventListener();
                serialPort.close();
                portopen = false;
                throw new JposException(
                    JposConst.JPOS_E_FAILURE,
                    "Error Closing i/o streams",
                    e);
            } 

            serialPort.notifyOnBreakInterrupt(false);
            serialPort.notifyOnCTS(false);
            serialPort.notifyOnDSR(false);
            serialPort.notifyOnRingIndicator(false);
            serialPort.notifyOnOverrunError(false);
            serialPort.notifyOnFramingError(false);
            serialPort.notifyOnParityError(false);
            serialPort.removeEventListener();
            serialPort.close();
        }

        portopen=false;
    }

   /**
    * Cleans up the resources. The Java garbage collector may
    * or may not call this method. You should not count on it.
    */
    protected void finalize() throws Throwable {
        if (serialPort != null)
            serialPort.close();
        if (in != null)
            in.close();
        if (out != null)
            out.close();
        super.finalize();
    }

   /**
    * Send a byte to the resource
    *
    * @param b Byte to write
    * @exception java.io.IOException
    */
    public synchronized void write(byte b) throws IOException {
        // Before openConnection, out is null and the byte is dropped without error; IOExceptions
        // from the stream pass through unchanged.
        if (out != null) {
            try {
                out.write(b);
            } catch (IOException e) {
                    throw e;
            } 
        }
    }
   /**
    * Send bytes to the resource
    *
    * @param bs An array of bytes to send to the resource
    * @exception java.io.IOException
    */
    
    public synchronized void write(byte bs[]) throws IOException {
        // Same null rule as the single-byte write; the whole array goes out in one stream call.
        if (out != null) {
            try {
                out.write(bs);
            } catch (IOException e) {
                throw e;
            } 
        }
    }

   /**
    * Send a string to the resource
    *
    * @param s A string to send to the resource
    * @exception java.io.IOException
    */
    public void write(String s) throws IOException {
        // getBytes uses the platform default charset, so the bytes sent for non-ASCII text depend
        // on that setting.
        write(s.getBytes());
    }

   /**
    * Ensure all writes are complete.
    *
    * For the JavaPOS SRP270SerialPort implementation, we close the connection, 
    * then open it again. This ensures all pending IO has completed.
    *
    * @exception JposException if an error occurs
    */
    public void flush() throws JposException {
	// Closing and reopening releases and reclaims the port with the saved timeout; if the reopen
	// fails, the port stays closed with portopen false.
	closeConnection();
	openConnection(timeout);
    }

    public void waitForInput() {
    }
    
   /**
    * Read one byte from the resource.
    *
    * @return A byte from the resource, or 0 if there is no input stream.
    * @exception java.io.IOException
    */
    public synchronized int read() throws IOException {
        // Returns 0 when there is no input stream; otherwise the stream's value, where -1 is what
        // PrnReportStatusEvent treats as no reply.
        int value = 0;
        if (in != null) {
            try {
                value = in.read();
            } catch (IOException e) {
                throw e;
            } 
        }
          return (value);
    }

   /**
    * Handle the serial port events.
    *
    * @param event The event to handle.
    */
    public void serialEvent(SerialPortEvent event) {
        // Break, CTS and ring-indicator events trigger a full status query; overrun, parity and
        // framing events pass their own type codes. DATA_AVAILABLE is ignored, and openConnection
        // does not enable it. A JposException from the query is dropped, so no exception leaves
        // serialEvent.
        switch (event.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                break;
            case SerialPortEvent.BI:
                try{
                    PrnReportStatusEvent(STATUS);
                } catch(JposException e) {
                }
                break;
            case SerialPortEvent.CTS:
                try{
                    PrnReportStatusEvent(STATUS);
                } catch(JposException e) {
                }
                break;
            case SerialPortEvent.OE:
                try{
                    PrnReportStatusEvent(OVER_RUN);
                } catch(JposException e) {
                }
                break;
            case SerialPortEvent.PE:
                try{
                    PrnReportStatusEvent(PARITY_ERROR);
                } catch(JposException e) {
                }
                break;
            case SerialPortEvent.FE:
                try{
                    PrnReportStatusEvent(FRAME_ERROR);
                } catch(JposException e) {
                }
                break;
            case SerialPortEvent.RI:
                try{
                    PrnReportStatusEvent(STATUS);
                } catch(JposException e) {
                }
                break;
            default:
                break;
        }
    }

        /**
         * Type codes for PrnReportStatusEvent; only STATUS has a case there, so the other codes
         * return without any port traffic.
         */
        private final int OVER_RUN       = 1;
        private final int FRAME_ERROR    = 2;
        private final int PARITY_ERROR   = 3;
        private final int STATUS         = 4;
        private SRP270POSPrinterService printerService = null;

   /*
    * Status Commands (DLE EOT n)
    */
        byte []status1 = {16,4,1};
        byte []status2 = {16,4,2};
        byte []status3 = {16,4,3};
        byte []status4 = {16,4,4};

	/**
	 * Replies to the four status commands, kept in fields between events; read4 decides the paper
	 * state.
	 */
	byte read1,read2,read3,read4;

   /*
    * Reports the status of printer  
    */
        public void PrnReportStatusEvent(int statusType) 
                throws JposException {
            int statusBits= 0;
            switch( statusType){
                case STATUS:
                    // The port stays locked from the first command to the last reply, so no
                    // other write or read falls between a command and its reply.
                    synchronized (this) {
                    try{
                        // Each command is written, then the thread sleeps 50 ms before reading one
                        // reply byte, so a query takes at least 200 ms; an interrupted sleep is
                        // ignored and the read still runs.
                        write(status1);
                        try{ Thread.sleep(50); } catch(Exception e){ }
                        read1 = (byte)read();
                        write(status2);
                        try{ Thread.sleep(50); } catch(Exception e){ }
                        read2 = (byte)read();
                        write(status3);
                        try{ Thread.sleep(50); } catch(Exception e){ }
                        read3 = (byte)read();
                        write(status4);
                        try{ Thread.sleep(50); } catch(Exception e){ }
                        read4 = (byte)read();
                    } catch (IOException e) {
                        throw new JposException(
                                JposConst.JPOS_E_FAILURE,
                                "Error Redaing i/o streams",
                                e);
                    } 
                    }
                    // If all four reads gave -1, no reply came and the service state is left
                    // unchanged.
                    if(!( read1== -1 && read2 == -1 && read3 == -1 &&
                           read4 == -1) ) {

                        statusBits = (byte)( read1 & 8);
                        if (statusBits == 8) {
                        }

                        // Example: read4 = 0x6C gives 0x6C & 0x60 = 0x60, so the receipt is marked
                        // empty; read4 = 0x12 gives 0 and takes the else branch.
                        statusBits = (byte)(read4 & 0x60);
                        if(statusBits == 0x60){
                            // RecEmpty is set even while events are frozen; only the error fields
                            // and the event (PTR_SUE_REC_EMPTY) are skipped then. The error fields
                            // are set before firing so listeners reading them see the empty state.
                            printerService.setRecEmpty(true);
                            try{
                                if (printerService.getFreezeEvents()==false){
                                    printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                                    printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                                    printerService.setErrorString("PAPER EMPTY");
                                    StatusUpdateEvent event = 
                                            new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY);
                                    printerService.getEventCallbacks().
                                    fireStatusUpdateEvent(event);
                                }
                            } catch(JposException e) {
                            }
                        } else {
                            try{
                                // Recovery (PTR_SUE_REC_PAPEROK) is reported only on the change from empty,
                                // so repeated paper-present replies fire no event.
                                if(printerService.getRecEmpty()){
                                    printerService.setRecEmpty(false);
                                    if (printerService.getFreezeEvents() == 
                                            false){
                                       printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                                       printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                                       printerService.setErrorString(
                                             "No errors");
                                       StatusUpdateEvent event = new		
                                            StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK);
                                    printerService.getEventCallbacks().
                                    fireStatusUpdateEvent(event);
                                    }
                                }
                            }
                           catch (JposException e){
                           }

                        }
                    }
                    break;
                default: break;

            }
        }

}
