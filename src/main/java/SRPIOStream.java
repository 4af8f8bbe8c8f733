/**
 * Class for USB open,close,read,write..
 * the listener is asynchronous and its initiated as a Thread during the open ()
 * and it is destroyed during the close().
 * The paper errors are sent when the class is interested in it.
 */

public class  SRPIOStream extends Thread {

	/**
	 * Holds a single listener. Adding replaces it, and removing clears it whatever argument is
	 * passed.
	 */
	private  SRPIOStreamListener usbListener = null;

	private SRP270POSPrinterService printerService = null;

	private volatile boolean active = true;

  // Native Methods....

  private native long openNative(String portName);

  private native void closeNative(long handle);

  private native int  readNative(long handle);

  private native void writeNative(long handle,byte[] temp);

  /**
   * Boxed handle returned by the native open. run and close both lock on this object, and close
   * sets it to null.
   */
  private volatile Long usbHandle = null;

	static {System.loadLibrary("SRPIO");}

  public SRPIOStream(SRP270POSPrinterService printerService)
  {
      this.printerService=printerService;
  }



  /**
   * A Thread can be started only once, so each stream object can be opened only once. The handle
   * is stored before start so that the loop sees it.
   */
  public void open(String portName) throws Exception{
		     usbHandle = new Long(openNative(portName));
		     start();
  }


  public void close()
  {
	// Taking the handle's lock makes close wait for any polling cycle in progress to finish before
	// the native handle is closed. Calling close before open fails because the handle is still
	// null.
	synchronized (usbHandle)
	{
	destroy();
    closeNative(usbHandle);
    usbHandle=null;
	}
  }
  /**
   * read and write each lock the stream object, so two native read or write calls never run at the
   * same time, and no port call falls between a status query and its reply.
   */
  public synchronized int read()  throws Exception{
	return readNative(usbHandle);
  }


  public synchronized void write(byte[] data) throws Exception{
	writeNative(usbHandle,data);
  }

	public void addSRPIOStreamListener(SRPIOStreamListener listener){
		this.usbListener=listener;
	}

	public void removeSRPIOStreamListener(SRPIOStreamListener listener){
		usbListener=null;
	}

	/**
	 * Each cycle sleeps one second. Then, for each of the four status kinds, unless the service is
	 * printing asynchronously, it sends a query, waits 50 ms, reads one value, all under the stream
	 * object's lock, and notifies the listener only when that value differs from the last one
	 * stored. Stored values start at -1, so the first reading normally notifies. Any exception
	 * ends the cycle silently, and the next cycle begins.
	 */
	public void run(){

		int status=-1;
		int lastprinterStatus=-1,lastofflineStatus=-1,lasterrorStatus=-1,lastpaperStatus=-1;

		for(;active;)
		{
		  if(usbHandle==null)
		  {
				continue;
		  }

		  synchronized (usbHandle)
		  {
		  	 if (usbHandle!= null && usbListener!=null)
			 {
				try{
				  	Thread.sleep(1000);
				   //printer status..

					if(printerService.getasyncPrinting() == false) synchronized (this)
					{
					    write(DLEEOT_printerStatus);
					    Thread.sleep(50);
					    status = read();
					    if(status != printerStatus)
						{
						    printerStatus = status;
						    usbListener.printerStatusChanged(printerStatus);
						}
					 }
					//offline status..
					if(printerService.getasyncPrinting() == false) synchronized (this)
								{
							    write(DLEEOT_offlineStatus);
							    Thread.sleep(50);
							    status = read();
							    if(status != offlineStatus)
								{
								    offlineStatus = status;
								   usbListener.offlineStatusChanged(offlineStatus);
								}
							 }
							//Error status..

							if(printerService.getasyncPrinting() == false) synchronized (this)
							{
						    write(DLEEOT_errorStatus);
						    Thread.sleep(50);
						    status = read();
						    if(status != errorStatus)
							{
						     errorStatus = status;
						     usbListener.errorStatusChanged(errorStatus);
							}
						}
					//paper status..
					if(printerService.getasyncPrinting() == false) synchronized (this)
					{
		    			write(DLEEOT_paperStatus);
		   				Thread.sleep(50);
		    			status = read();
		    			if(status!= paperStatus)
						{
		     				paperStatus = status;
		     				usbListener.paperStatusChanged(paperStatus);
						}
					}
				}   //end of try
				catch(Exception e)
				{
				}
			}
		}
	}   // end of for
  	}



/**
 * Stops the Listener Loop.
 */


	public void destroy() {


			// Only clears the flag. The loop finishes its current cycle and exits at the next test
			// of active.
			active = false;
	} // End of Destroy.

	// Data members....
 private final byte[] DLEEOT_printerStatus = {0x10,0x04,1};
 private final byte[] DLEEOT_offlineStatus = {0x10,0x04,2};
 private final byte[] DLEEOT_errorStatus = {0x10,0x04,3};
 private final byte[] DLEEOT_paperStatus = {0x10,0x04,4};

 private int printerStatus = -1;
 private int offlineStatus = -1;
 private int errorStatus = -1;
 private int paperStatus = -1;
 }
