/*
 * Printer port that sends and reads bytes through an SRP270USBStream and receives its polled
 * status changes as a listener. openConnection builds a fresh stream, which opens the device and
 * starts polling, then registers this object; closeConnection unregisters it and closes the
 * stream. Stream exceptions are rewrapped as IOException or JposException carrying only the
 * message. Only paper-status changes update the printer service, using the same empty and recovery
 * rules as the serial port.
 */
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

/*
 * USB port that listens for printer events like paper out.
 */
public class SRP270USBPort
    extends SRP270BasePort
    implements SRP270USBStreamListener
{

    private SRP270USBStream usbIO = null;
    private String portName = null;
    private SRP270POSPrinterService printerService = null;

    SRP270USBPort() {
       super();
    }
    
    SRP270USBPort(SRP270POSPrinterService printerService,
                    String portName) {
        super();
        this.portName = portName;
        this.printerService = printerService;
    }
    
    /**
     * A new stream is built on every open because a Java thread can be started only once and close
     * ends the polling loop. Polling starts before the listener is added, and the loop skips
     * cycles while no listener is set.
     */
    public void openConnection(int timeout)
        throws JposException
    {
        /* open the port and listen for status events */
        usbIO = new SRP270USBStream(printerService);
        try
        {
            usbIO.open(portName);
            usbIO.addUSBStreamListener(this);
        }
        catch(Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,e.getMessage());
        }
    }

    public void closeConnection()
        throws JposException
    {
        // Removing the listener first stops status callbacks before the handle closes; usbIO must
        // have been set by openConnection.
        usbIO.removeUSBStreamListener(this);
        usbIO.close();
    }

    public void write(byte b)
        throws IOException
    {
        byte b_arr[] = new byte[1];
        b_arr[0] = b;
        try
        {
            usbIO.write(b_arr);
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void write(byte bs[])
        throws IOException
    {
        try
        {
            usbIO.write(bs);
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void write(String s)
        throws IOException
    {
        try
        {
            usbIO.write(s.getBytes());
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes go straight to the native call, and this method does nothing.
     */
    public void flush()
        throws JposException
    {
    }

    public int read()
        throws IOException
    {
        try
        {
            return usbIO.read();
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void printerStatusChanged(int printerStatus) {
    }

    public void offlineStatusChanged(int offlineStatus) {
    }

    public void errorStatusChanged(int errorStatus) {
    }

    public void paperStatusChanged(int paperStatus) {

        // Example: paperStatus 0x6C masks to 0x60 and marks the receipt empty; 0x12 masks to 0
        // and, if the receipt was empty, reports recovery with PTR_SUE_REC_PAPEROK. RecEmpty
        // changes even while events are frozen.
        if ((byte) (paperStatus & 0x60) == 0x60) {
            printerService.setRecEmpty(true);
            try {
                if (printerService.getFreezeEvents() == false) {
                    printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                    printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                    printerService.setErrorString("PAPER EMPTY");
                    StatusUpdateEvent event = new 
                        StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY);
                    printerService.getEventCallbacks().
                        fireStatusUpdateEvent(event);
                }
            } catch (JposException e) {
            }
        } else {
            try {
                if (printerService.getRecEmpty()) {
                    printerService.setRecEmpty(false);
                    if (printerService.getFreezeEvents() == false) {
                        printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                        printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                        printerService.setErrorString("No errors");
                        StatusUpdateEvent event = new
                            StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK);
                        printerService.getEventCallbacks().
                            fireStatusUpdateEvent(event);
                    }
                }
            } catch (JposException e2) {
            }
        }
    }

}
