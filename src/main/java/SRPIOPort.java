/*
 * Connects a POSPrinterService to a printer through the native SRPIOStream. openConnection creates
 * and opens a stream, which starts its polling thread, and then registers this port as its
 * listener. Reads and writes pass straight to the stream, and any exception is rethrown as an
 * IOException carrying the same message. Status callbacks from the polling thread update the
 * service's cover-open and receipt-empty flags and, when events are not frozen, set its error
 * properties and fire a StatusUpdateEvent.
 */
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

/**
 * Class to make the USB connection in the case of LAN,Parallel and
 * USB Type Devices.
 */



public class SRPIOPort extends SRP270BasePort implements SRPIOStreamListener{

    /**
     * Stream object used to call the JNI APIs.
     */
	 private SRPIOStream usbIO = null;

	  private String portName = null;

	   private SRP270POSPrinterService printerService = null;

    /**
     * Constructor.
     */

	SRPIOPort(){

	}


	/**
	 * The name is copied. The service reference is passed to the stream and is also used by the
	 * status callbacks below.
	 */
	SRPIOPort(SRP270POSPrinterService printerService,String portName) {
		this.portName=portName;
		this.printerService = printerService;
	}

	/**
	 * A new stream is created on each call. The listener is added only after open, and the stream
	 * sends no status queries while it has no listener. Any failure becomes a JPOS_E_FAILURE
	 * carrying the original message.
	 */
	public void openConnection(int timewait) throws JposException {
	usbIO=new SRPIOStream(printerService);
	try{
		usbIO.open(portName);
		usbIO.addSRPIOStreamListener(this);
	}
	catch(Exception e)
	{
		throw new JposException(JposConst.JPOS_E_FAILURE,e.getMessage());
	}
	}

	public void closeConnection() throws JposException {
			// Must follow openConnection, since usbIO is null until then. The listener is removed
			// first, so the polling loop skips its queries from then on.
			usbIO.removeSRPIOStreamListener(this);
			usbIO.close();
		}

	/**
	 * Sending a single byte
	 */

	public void write(byte data) throws IOException{
		byte[] oneByte=new byte[1];
		oneByte[0]=data;
		try
		{
			usbIO.write(oneByte);
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public void write(byte[] data) throws IOException{
		try
		{
			usbIO.write(data);
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Sends the bytes of a string.
	 */
	public void write(String data) throws IOException{
		try
		{
			 usbIO.write(data.getBytes());
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Does nothing for this port.
	 */

	public void flush() throws JposException{
	}

	public int read() throws IOException{
		try
		{
			return usbIO.read();
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

		/**
		 * Printer and error status changes are accepted but cause no state change and no event.
		 */
		public void printerStatusChanged(int status)
		{

		}

		/**
		 * Bit 0x04 alone decides: 0x16 has it and reports the cover as open, while 0x12 does not.
		 * The cover flag changes even while events are frozen, but the error properties and the
		 * event are then skipped, and nothing is queued.
		 */
		public void offlineStatusChanged(int status)
		{
			// sending typeCover Open StatusupdateEvent
			if((byte)(status & 0x04)==0x04)
			{
				printerService.setCoverOpen(true);
				try{// add event to event call backs.
			        if(printerService.getFreezeEvents()==false)
					{
			              printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
			        	  printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
			        	  printerService.setErrorString("COVER OPEN");
					      StatusUpdateEvent suv = new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_COVER_OPEN);
				   	      printerService.getEventCallbacks().fireStatusUpdateEvent(suv);
					}
				}   // end of try
				catch(JposException e)
				{
				}
				 // end of sending Cover open
			}
			else  // For Cover Close
			{
			  try{
			    // Only a change from open to closed fires COVER_OK, so repeated closed readings
			    // raise no further events.
			    if(printerService.getCoverOpen()==true)
				{
                  printerService.setCoverOpen(false);

					if(printerService.getFreezeEvents()==false)
					{
					   printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
			        	   printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
			        	   printerService.setErrorString("No errors");
			        	   StatusUpdateEvent suv = new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_COVER_OK);
					   printerService.getEventCallbacks().fireStatusUpdateEvent(suv);
					}
				}
				}// send cover close event
				catch(JposException e)
				{
				}
			}
		}

		public void errorStatusChanged(int status)
		{
		}

		public void paperStatusChanged(int status)
		{
			// Both bits of 0x60 must be set. 0x72 masks to 0x60 and reports paper empty, while
			// 0x32 masks to 0x20 and is handled as paper present.
			if((byte)(status & 0x60)==0x60)
			{
				printerService.setRecEmpty(true);
				try{// add event to event call backs.
					if(printerService.getFreezeEvents()==false)
					{
		        		  printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
						  printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
						  printerService.setErrorString("PAPER EMPTY");
			        	  StatusUpdateEvent suv = new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_REC_EMPTY);
				   	      printerService.getEventCallbacks().fireStatusUpdateEvent(suv);
					}
				}   // end of try
				catch(JposException e)
				{
				}
				 // end of sending Paper empty
			}
			else // for Paper loaded
			{
				try{
					// As with the cover, PAPEROK fires only on a change from empty to loaded.
					if(printerService.getRecEmpty()==true)
					{
                        printerService.setRecEmpty(false);

						if(printerService.getFreezeEvents()==false)
					{
                           printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
						   printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
						   printerService.setErrorString("No errors");
						   StatusUpdateEvent suv = new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_REC_PAPEROK);
						   printerService.getEventCallbacks().fireStatusUpdateEvent(suv);
					}
				}
				}  // send paper loaded event
				catch(JposException e)
				{
				}
			}
		}
}
