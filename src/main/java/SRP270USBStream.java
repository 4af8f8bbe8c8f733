/**
 * Provides a stream-like interface to the USB port through native code.
 *
 * The USB resource is opened by the open method, which also starts this
 * thread to poll the printer status. The handle returned by the native
 * open routine is passed to the other native routines.
 */
public class SRP270USBStream extends Thread
{
    /**
     * The single listener that is notified of status changes.
     */
    private SRP270USBStreamListener usbListener = null;

    /**
     * Checked before each query in run; no status command is sent while getasyncPrinting returns
     * true.
     */
    private SRP270POSPrinterService printerService = null;

    /**
     * Run control variable that allows a safer thread teardown using the
     * destroy method.
     */
    private volatile boolean active = true;

    /**
     * The USB resource handle.
     */
    private volatile Long usbHandle = null;

    /**
     * Native routine to open the port.
     *
     * @param portName The name of the USB resource.
     * @return The handle to the USB resource.
     * @see close
     */
    private native long openNative(String portName);

    /**
     * Closes the resource.
     *
     * @param usbHandle The handle to the USB resource.
     * @see open
     */
    private native void closeNative(long usbHandle);

    /**
     * Reads a byte from the resource.
     *
     * @param usbHandle The handle to the USB resource.
     * @return The value from the USB resource that was read.
     */
    private native int readNative(long usbHandle);

    /**
     * Writes an array of bytes to the resource.
     *
     * @param usbHandle The handle to the USB resource.
     * @param bs The bytes to write to the resource.
     */
    private native void writeNative(long usbHandle, byte bs[]);

    static {
        // The native methods resolve against this library when the class is initialised; if it
        // cannot be loaded, the class cannot be used.
        System.loadLibrary( "srpusb" );
    }

    public SRP270USBStream(SRP270POSPrinterService printerService) {
        this.printerService = printerService;
    }

    
    /**
     * Opens the USB resource with the portName or device name.
     *
     * @param portName The device name.
     * @exception Exception if the resource cannot be opened.
     * @see close
     */
    public void open(String portName)
        throws Exception
    {
        // The handle is boxed so null can mark a closed stream and so close and run can lock on
        // it; start then runs the polling loop in run.
        usbHandle = new Long(openNative(portName));
        start(); /* starts the status polling thread */
    }

    /**
     * Closes the device.
     *
     * @see open
     */
    public void close() {
        // Taking the handle's lock waits for a poll cycle in progress, which holds the same lock,
        // so the native handle is not closed mid-query; destroy clears the run flag so the loop
        // ends.
        synchronized(usbHandle) {
            destroy();
            closeNative(usbHandle);
            usbHandle = null;
        }
    }

    /**
     * Reads one byte from the USB resource.
     *
     * @return One byte from the USB resource.
     * @exception Exception if an error occurred reading from the
     *            resource.
     */
    public synchronized int read()
        throws Exception
    {
        // The method is synchronized on this stream, so the port's reads and writes and the
        // polling thread's queries never overlap on the native handle; each query also holds
        // this lock from its write to its read, so no port call takes or feeds its reply.
        return readNative(usbHandle);
    }


    /**
     * Writes an array of bytes to the USB resource.
     *
     * @param bs The bytes to write.
     * @exception Exception if an error occurred writing to the
     *            resource.
     */
    public synchronized void write(byte bs[])
        throws Exception
    {
        writeNative(usbHandle, bs);
    }

    /**
     * Registers a listener for device status events. For now, we
     * have only one USBStream listener.
     *
     * @param usbListener The listener to add.
     */
    public void addUSBStreamListener(SRP270USBStreamListener usbListener) {
        // Replaces any earlier listener; only one is kept.
        this.usbListener = usbListener;
    }

    /**
     * Remove a USBStream listener. For now, there is only one
     * listener, so if this is called it will remove that listener.
     *
     * @param usbListener The listener to remove.
     */
    public void removeUSBStreamListener(SRP270USBStreamListener usbListener) {
        // Clears the listener whatever argument is given.
        this.usbListener = null;
    }

    /**
     * The same DLE EOT n status commands the serial port sends, one per listener method.
     */
    private final byte DLEEOT_printerStatus[]  = {16,4,1};
    private final byte DLEEOT_offlineStatus[]  = {16,4,2};
    private final byte DLEEOT_errorStatus[]    = {16,4,3};
    private final byte DLEEOT_paperStatus[]    = {16,4,4};

    /**
     * Last reply per query, starting at -1. Example: a first paper reply of 0x12 differs from -1,
     * so paperStatusChanged(0x12) is called and 0x12 stored.
     */
    private int printerStatus = -1;
    private int offlineStatus = -1;
    private int errorStatus = -1;
    private int paperStatus = -1;

    /**
     * Each cycle takes the handle's lock, sleeps 1000 ms, then runs up to four queries of write,
     * 50 ms wait and one-byte read, about 1200 ms while locked. A listener method is called only
     * when its reply differs from the stored one. Any exception ends the cycle silently and the
     * loop continues until destroy clears active.
     */
    public void run() {
        while(active == true)
        {
            if(usbHandle == null) continue;
            synchronized(usbHandle) {
            // Re-checked under the lock: close may have cleared the handle, and without a listener
            // no query is sent.
            if(usbHandle == null || usbListener == null) continue;
            try
            {
                // check printerStatus
                Thread.sleep(1000);

               if(!printerService.getasyncPrinting()) synchronized(this) {
                write(DLEEOT_printerStatus);
                Thread.sleep(50);
                int result = read();
                if(result != printerStatus) {
                    printerStatus = result;
                    usbListener.printerStatusChanged(result);
                }
               }

               if(!printerService.getasyncPrinting()) synchronized(this) {
                write(DLEEOT_offlineStatus);
                Thread.sleep(50);
                int result = read();
                if(result != offlineStatus) {
                    offlineStatus = result;
                    usbListener.offlineStatusChanged(result);
                }
               }

               if(!printerService.getasyncPrinting()) synchronized(this) {

                write(DLEEOT_errorStatus);
                Thread.sleep(50);
                int result = read();
                if(result != errorStatus) {
                    errorStatus = result;
                    usbListener.errorStatusChanged(result);
                }
               }

               if(!printerService.getasyncPrinting()) synchronized(this) {


                write(DLEEOT_paperStatus);
                Thread.sleep(50);
                int result = read();
                if(result != paperStatus) {
                    paperStatus = result;
                    usbListener.paperStatusChanged(result);
                }
               }
            }
            catch(Exception e)
            {
            }
            }
        }
    }

    /**
     * Stops the status polling thread.
     */
    public void destroy() {
        // Overrides Thread.destroy; it only clears the run flag, and the loop exits at its next
        // check.
        active = false;
    }
}
