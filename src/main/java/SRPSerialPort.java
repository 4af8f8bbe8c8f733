/*
 * Drives a receipt printer over a serial port through the javax.comm API and turns line events
 * into printer status updates for a POSPrinterService. openConnection opens the named port with
 * the settings held in portInfo, attaches streams, registers this object as the port's event
 * listener and sets a receive timeout; closeConnection undoes those steps. When the port signals
 * CTS, ring or break, serialEvent calls PrnReportStatusEvent, which sends four status queries,
 * reads one reply byte after each, and pushes cover and paper state plus StatusUpdateEvents into
 * the service. The service, streams and last reply bytes live in shared fields, so openConnection
 * must succeed before writes, reads or status queries reach the device.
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

/**
 * A class to manage the communication with a serial port device.
 */

public class SRPSerialPort extends SRP270BasePort implements SerialPortEventListener
{
	/**
	 * Leaves portInfo with its defaults and printerService null.
	 */
	public SRPSerialPort()
	{
	}

	/**
	 * Only stores the settings in portInfo, which hands them back as integers when openConnection
	 * applies them; no hardware is touched here.
	 */
	public SRPSerialPort(SRP270POSPrinterService ps, String PortName, String BaudRate, String StopBits, String DataBits, String Parity)
	{
		portInfo.setPortName(PortName);
		portInfo.setBaudRate(BaudRate);
		portInfo.setStopBits(StopBits);
		portInfo.setDataBits(DataBits);
		portInfo.setParity(Parity);
                printerService = ps;
	}

	/**
	 * TimeOut is used in milliseconds both as the wait for port ownership and as the receive
	 * timeout for reads, and is saved so flush can reopen with the same value. Failures map to
	 * JposException codes: unknown name to JPOS_E_NOEXIST, owned port to JPOS_E_CLAIMED, rejected
	 * settings to JPOS_E_ILLEGAL.
	 */
	public void openConnection(int TimeOut) throws JposException
	{
    		timeout = TimeOut;
    		try
		{
			portId = CommPortIdentifier.getPortIdentifier(portInfo.getPortName());
		} catch (NoSuchPortException NSP)
		{
       			throw new JposException(JposConst.JPOS_E_NOEXIST, "PortName: " + portInfo.getPortName() + " not found", NSP);
    		}

    		try
		{
			serialPort = (SerialPort) portId.open("SRP350 Device Service", TimeOut);
    		} catch (PortInUseException PI)
		{
       			throw new JposException(JposConst.JPOS_E_CLAIMED, portInfo.getPortName() + " is in use by " + portId.getCurrentOwner(), PI);
    		}

    		try
		{
			// A baud rate of 0 skips setSerialPortParams entirely, so the port keeps the settings
			// it opened with; the four values are applied together or not at all.
			if (portInfo.getBaudRate() != 0)
			    serialPort.setSerialPortParams(portInfo.getBaudRate(), portInfo.getDataBits(),	portInfo.getStopBits(), portInfo.getParity());
		} catch (UnsupportedCommOperationException UCO)
		{
			// The port is already open at this point, so it is closed before throwing to release
			// ownership for the next open attempt.
			serialPort.close();
       			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unable to set Serial Params( " + UCO.getMessage() + ")", UCO);
    		}

		try
		{
			out = serialPort.getOutputStream();
		} catch (IOException IOE)
		{
			serialPort.close();
        	    throw new JposException(JposConst.JPOS_E_FAILURE, "Error opening output streams", IOE);
		}
		
		// A missing input stream is tolerated: in stays null, read then returns 0, and status
		// queries see a 0 for every reply.
		try
		{
			in = serialPort.getInputStream();
		} catch(IOException IOE)
		{
			// ignore any error here
		}

	        try 
		{
			serialPort.addEventListener(this);
        	} catch (TooManyListenersException TMLE) 
		{
			serialPort.close();
			throw new JposException(JposConst.JPOS_E_FAILURE, "Error in adding Serial Listener");
		} 

		// These notifications decide which SerialPortEvent types reach serialEvent.
		serialPort.notifyOnBreakInterrupt(true);
	        serialPort.notifyOnCTS(true);
	        serialPort.notifyOnDSR(true);
		serialPort.notifyOnRingIndicator(true);
		serialPort.notifyOnOverrunError(true);
		serialPort.notifyOnFramingError(true);
		serialPort.notifyOnParityError(true);

		try
                {
                  // With a receive timeout set, each read in PrnReportStatusEvent waits at most
                  // TimeOut milliseconds for a reply.
                  serialPort.enableReceiveTimeout(TimeOut);
		}
		catch (UnsupportedCommOperationException UCO)
                {
                  serialPort.removeEventListener();
                  serialPort.close();
                  throw new JposException(JposConst.JPOS_E_FAILURE, "Enable receive timeout error ", UCO);
                }

		// Set only after every step has succeeded; closeConnection uses it to skip a port that
		// never fully opened.
		portopen = true;

	}

	public void closeConnection() throws JposException
	{
    		// Makes a second close, or a close without an open, a no-op.
    		if (!portopen)
		{
			return;
		}
	        if (serialPort != null) 
		{
			try
			{
				 // Streams are closed first; an IOException here still removes the listener and
				 // closes the port before it is thrown.
				 out.close();

				 if (in != null) in.close();
			}
			catch(IOException IOE)
			{
				serialPort.removeEventListener();
				serialPort.close();
				portopen = false;
        	    		throw new JposException(JposConst.JPOS_E_FAILURE, "Error Closing i/o streams", IOE);
 			}

			 // Notifications are switched off and the listener removed before close so no
			 // serialEvent runs against a closed port.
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
    		 portopen = false;
	}

	/**
	 * Closes the port and streams directly without going through closeConnection, so portopen and
	 * the listener are not touched.
	 */
	protected void finalize() throws Throwable
	{
		// this method is a failsafe but should never actually do
		// anything.
		if (serialPort != null) 
			serialPort.close();
		
		if (in != null) 
			in.close();

		if (out != null) 
			out.close();

		super.finalize();
	}

    /*
     * Puts a single byte out the serial port
     */
    public synchronized void write(byte c) throws IOException
    {
        // When no connection is open out is null and the byte is dropped without an error; IO
        // failures are rethrown unchanged.
        if (out != null)
		try
		{
			out.write(c);
		} catch (IOException IOE)
		{
			throw IOE;
		}
    }

    /*
     * puts an array of bytes out the serial port
     */
    public synchronized void write(byte[] buf) throws IOException
    {
        // Same rule as the single-byte write: the whole array is dropped when out is null.
        if (out != null)
		try
		{
			out.write(buf);
		} catch (IOException IOE)
		{
			throw IOE;
		}
    }

    public void write(String s) throws IOException
    {
        // String.getBytes uses the platform default charset, so non-ASCII text depends on the
        // host's encoding.
        write(s.getBytes());
    }
     /*
     * Flush the input and out buffers. This needs to be called so that any
     * input currently on the serial line but not read get removed
     */
    public void flush() throws JposException
    {
		// Discards unread input by closing and reopening the port with the saved timeout; if the
		// port was never opened, the close is skipped and the open uses a timeout of 0.
		closeConnection();
		openConnection(timeout);
    }

    public void waitForInput()
    {
    }

    public synchronized int read() throws IOException
    {
        // Returns 0 when in is null, otherwise the stream's next value, which InputStream defines
        // as -1 at end of stream.
        int result = 0;
        if (in != null)
		try
		{
			result = in.read();
		} catch (IOException IOE)
		{
			throw IOE;
		}
        return result;
    }

    /*
     * Maps serial port events to printer status requests.
     */
    public void serialEvent(SerialPortEvent oEvent)
    {
    	// CTS, ring indicator and break each trigger a full status query; overrun, parity and
    	// framing pass their own codes, which PrnReportStatusEvent ignores. Any JposException is
    	// swallowed because this listener method cannot throw a checked exception.
    	switch (oEvent.getEventType())
    	{
	    	case SerialPortEvent.CTS:
                        try
                        {
                          PrnReportStatusEvent(STATUS);
                        } catch (JposException J) {}
	    		break;
	    	case SerialPortEvent.RI:
                        try
                        {
                          PrnReportStatusEvent(STATUS);
                        } catch (JposException J) {}
	    		break;
    		case SerialPortEvent.OE:
                        try
                        {
                          PrnReportStatusEvent(OVER_RUN);
                        } catch (JposException J) {}
	    		break;
	    	case SerialPortEvent.PE:
                        try
                        {
                          PrnReportStatusEvent(PARITY_ERROR);
                        } catch (JposException J) {}
	    		break;
	    	case SerialPortEvent.FE:
                        try
                        {
                          PrnReportStatusEvent(FRAME_ERROR);
                        } catch (JposException J) {}
	    		break;
	    	case SerialPortEvent.BI:
                        try
                        {
                          PrnReportStatusEvent(STATUS);
                        } catch (JposException J) {}
	    		break;
    	}
    }

    /**
     * Blocks its caller for at least 200 ms of sleeps plus up to four read timeouts; when called
     * from serialEvent this happens inside the listener callback.
     */
    public void PrnReportStatusEvent(int eventType) throws JposException
    {
      int count = 0;

      // Only STATUS queries the printer; the other types are ignored.
      switch (eventType)
      {
        case STATUS:    

		// The port is locked for the four queries, so no other write or read falls between a
		// query and its reply.
		synchronized (this) {
		try
		{
			// Each query is written, given 50 ms for the printer to answer, then one reply byte is
			// read into a field; the four sequences differ only in their last byte, 1 to 4.
			write(status1);
			try
                        {
                          Thread.sleep(50);
			} catch (Exception e) {  }
			read1 = (byte) read();
			write(status2);
			try
                        {
                          Thread.sleep(50);
			} catch (Exception e) {  }
			read2 = (byte) read();
			write(status3);
			try
                        {
                          Thread.sleep(50);
			} catch (Exception e) {  }
			read3 = (byte) read();
			write(status4);
  			try
                        {
                          Thread.sleep(50);
			}catch (Exception e) {  }
			read4 = (byte) read();
		} catch(IOException IOE)
	        {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Error Redaing i/o streams", IOE);
		}
		}
		// If all four reads returned -1, nothing answered, so the stored cover and paper state
		// stay unchanged and no event fires.
		if  ((read1 == -1) && (read2 == -1) && (read3 == -1) && (read4 == -1))
                break;

		// bit 3 of the first status byte is checked but not reported
		if  ((byte)(read1 & 8) == 8)
		{
		}
		else
		{
		}

		// read2 is sign-extended before masking, but with mask 4 the result is only 0 or 4: read2
		// = 0x16 gives 4 and the cover is reported open, while 0x12 gives 0.
		if  ((byte)(read2 & 4) == 4)
                {
                  // Cover open is recorded and, unless events are frozen, reported on every query
                  // that sees the bit, not only on a change; error level, station and string are
                  // set before the event fires.
                  printerService.setCoverOpen(true);

                  try
                  {

                    if (!printerService.getFreezeEvents())
                    {
                      printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                      printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                      printerService.setErrorString("COVER OPEN");
                      StatusUpdateEvent event = new StatusUpdateEvent(this,
                                 POSPrinterConst.PTR_SUE_COVER_OPEN);

                        printerService.getEventCallbacks().fireStatusUpdateEvent(event);

                    }
                  } catch (JposException JE) { }
                }
                else
                try
                {
                  // The closed state is reported only on a change from open, so a cover never seen
                  // open produces no COVER_OK event; the flag is cleared even while events are
                  // frozen.
                  if (printerService.getCoverOpen())
                  {
                    printerService.setCoverOpen(false);

                    if (!printerService.getFreezeEvents())
                    {
                      printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                      printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                      printerService.setErrorString("No errors");
                      StatusUpdateEvent event = new StatusUpdateEvent(this,
                                                 POSPrinterConst.PTR_SUE_COVER_OK);

                        printerService.getEventCallbacks().fireStatusUpdateEvent(event);
                    }
                  }
                } catch (JposException JE) { }

		
		// Both bits 0x20 and 0x40 must be set: read4 = 0x72 gives 0x72 & 0x60 = 0x60 and marks the
		// receipt empty, while 0x32 gives 0x20 and takes the paper-ok branch.
		if  ((byte)(read4 & 0x60) == 0x60)
                {
		  printerService.setRecEmpty(true);

                  try
                  {

                    if (!printerService.getFreezeEvents())
                    {
                      printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                      printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                      printerService.setErrorString("PAPER EMPTY");
                      StatusUpdateEvent event = new StatusUpdateEvent(this,
                                 POSPrinterConst.PTR_SUE_REC_EMPTY);

                        printerService.getEventCallbacks().fireStatusUpdateEvent(event);

                    }
                  } catch (JposException JE) { }
                }
                else 
                try
                {

                  // As with the cover, PAPEROK fires only on a change from empty, and the flag is
                  // cleared even while events are frozen.
                  if (printerService.getRecEmpty())                  
		  {
                    printerService.setRecEmpty(false);

                    if (!printerService.getFreezeEvents())
                    {
                      printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                      printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                      printerService.setErrorString("No errors");
                      StatusUpdateEvent event = new StatusUpdateEvent(this,
                                                 POSPrinterConst.PTR_SUE_REC_PAPEROK);

                        printerService.getEventCallbacks().fireStatusUpdateEvent(event);
                    }
		  }
                } catch (JposException JE) { }
		break;
		

		// OVER_RUN, FRAME_ERROR and PARITY_ERROR land here and produce no action.
		default:
		break;


	}
    }

    /**
     * Codes passed from serialEvent to PrnReportStatusEvent; only STATUS selects a branch there.
     */
    private final int OVER_RUN          = 1;
    private final int FRAME_ERROR       = 2;
    private final int PARITY_ERROR      = 3;
    private final int STATUS            = 4;

    /**
     * Receives the cover and paper state and supplies the event callbacks; set only by the
     * six-argument constructor.
     */
    private SRP270POSPrinterService printerService = null;

    private SerialPort serialPort;
    private InputStream in;
    private OutputStream out;
    /**
     * True only between a fully successful openConnection and the next closeConnection.
     */
    private boolean portopen = false;
    private PortInformation portInfo = new PortInformation();
    private CommPortIdentifier portId;

    /**
     * The last value given to openConnection, reused by flush.
     */
    private int timeout = 0;
    /**
     * Query sequences sent in order by PrnReportStatusEvent, with one reply byte read after each.
     */
    byte[] status1 =  {0x10, 0x04, 0x01};
    byte[] status2 =  {0x10, 0x04, 0x02};
    byte[] status3 =  {0x10, 0x04, 0x03};
    byte[] status4 =  {0x10, 0x04, 0x04};
    /**
     * Last reply bytes, kept after each query; read2 supplies the cover bit and read4 the paper
     * bits, while read1 and read3 drive no state.
     */
    byte read1; 
    byte read2; 
    byte read3; 
    byte read4;
}
