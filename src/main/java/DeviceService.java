/*
 * Provides the shared JavaPOS service state for a printer: the open, claim and enable flags, the
 * descriptive properties, event freezing, and a directIO handler that turns command codes into
 * byte sequences queued on an AsyncPrintData object. The lifecycle runs open, then claim, then
 * setDeviceEnabled(true), after which checkHealth and directIO are allowed. release and close
 * unwind it, and release closes the BasePort connection. Events go straight out through the stored
 * EventCallbacks unless FreezeEvents is true; in that case output-complete ids and DirectIO ids
 * wait in lists until freezing is turned off. The port and print data objects come only from their
 * setters.
 */
import java.io.IOException;
import java.util.ArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.DirectIOEvent;
import jpos.events.OutputCompleteEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Abstract Class for representing basic services for all devices.
 */


public abstract class DeviceService implements BaseService  {

/**
 * Implementation of Base Service class methods that are common to all Device
 * Services.
 */

/* *************************************************************************
 * Property get methods
 * ************************************************************************
 */

    /**
     * @return The text produced by the last checkHealth call.
     */

    public String getCheckHealthText() throws JposException {
        // Holds a single space right after open. Each DoCheckHealth method replaces it only at its
        // last step, so a check that throws earlier leaves the previous text in place.
        return checkHealthText;
    }

    /**
     * @return Claimed specifies whether the the opened logical device has
     *         exclusive access to the physical device.
     */
    public boolean getClaimed() throws JposException {
        return claimed;
    }

    /**
     * Property setMethod.
     */
    public void setClaimed(boolean claim) throws JposException {
		// No checks are made here; claim and release guard the flag. setDeviceEnabled, checkHealth
		// and directIO all read it.
		claimed = claim;
    }

    /**
     * @return The logical device property DeviceEnabled is set to false by
     *         default.
     */
    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    /**
     * Property setMethod.
     */
    public void setDeviceEnabled(boolean enable) throws JposException {
		// Enabling and disabling both require a claim, which is why release disables the device
		// before it clears the claimed flag.
		if (getClaimed()==false)
            throw new  JposException (JposConst.JPOS_E_ILLEGAL,"Device Not claimed");

        deviceEnabled = enable;

    }
    /**
     * @return The description of the device service.
     */
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    /**
     * Property setMethod.
     */
    public void setDeviceServiceDescription(String description) {
        deviceServiceDescription = description;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }


    /**
     * Specifies whether events should be cached or delivered immediately.
     */
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }


    /**
     * Property setMethod.
     */
    public void setFreezeEvents(boolean freeze) throws JposException {
        // The flag is stored first because the check below re-reads it, and only a false value
        // drains the queues. Setting false when it is already false still drains whatever is
        // queued.
        freezeEvents = freeze;

        //
        // If events are no longer frozen, deliver the queued events.
        //
        if (getFreezeEvents()==false)
        {
            // Queued output-complete ids are all delivered, oldest first, before any queued
            // DirectIO event, whatever order they were queued in. Each one fires through
            // eventCallbacks, so that reference must be stored before anything is queued.
            while(outputIdlist.isEmpty()==false)
            {
                int outputId=((Integer)(outputIdlist.remove(0))).intValue();
                OutputCompleteEvent op = new OutputCompleteEvent(this,outputId);
                eventCallbacks.fireOutputCompleteEvent(op);
            }
            // The two DirectIO lists are parallel: each removal from the id list is paired with
            // one from the read-value list, so both must always grow together, as directIO makes
            // them. For example, queued ids 100 and 101, each with value 0, fire as (100,0) and
            // then (101,0).
            while(directIOOutputlist.isEmpty()==false)
            {
               int id=((Integer)(directIOOutputlist.remove(0))).intValue();
               int data=((Integer)(directIOReadvalue.remove(0))).intValue();
               DirectIOEvent dio = new DirectIOEvent(this,id,data,null);
               eventCallbacks.fireDirectIOEvent(dio);

            }
        }
    }

    /**
     * @return The description for the physical device.
     */
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    /**
     * Property setMethod.
     */
    public void setPhysicalDeviceDescription(String description) {

        physicalDeviceDescription = description;
    }
    /**
     * @return The name of the physical device.
     */
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    /**
     * Property SetMethod.
     */
    public void setPhysicalDeviceName(String name) {
        physicalDeviceName = name;
    }

    /**
     * State is used to indicate the state of the logical connection of the Device
     * Service to the physical device.
     */

    public int getState() throws JposException {
        return state;
    }


    /**
     * Property setMethod.
     */
    public void setState(int value) {
        state = value;
    }


    /**
     * claim method. Marks the device as claimed.
     */

    public void claim(int timeout) throws JposException {
        // timeout is not consulted. A second claim fails at once with JPOS_E_CLAIMED instead of
        // waiting.
        if (getClaimed()==true)
            throw new  JposException (JposConst.JPOS_E_CLAIMED,"Device already claimed");


        setClaimed(true);


    }
    /**
     * Close.Method releases the device if claimed and makes the state JPOS_S_CLOSED.
     */

    public void close() throws JposException {

        // Closing an unopened service throws. On an opened one, close releases first, which also
        // closes the port connection, then marks the state closed and clears open so that open can
        // run again.
        if(open == false)
            throw new  JposException (JposConst.JPOS_E_ILLEGAL,"Device Not Opened ");

        if(getClaimed() == true)
            release();

        setState(JposConst.JPOS_S_CLOSED);
        open = false;

    }

    /**
     * release.Method to release the port.
     */

    public void release() throws JposException {
         // Order matters here: disabling while still claimed keeps setDeviceEnabled from throwing,
         // and the port is closed before the claim is dropped.
         if(getClaimed() == false)
             throw new  JposException (JposConst.JPOS_E_ILLEGAL,"Device NOT claimed");

         //
         // 1. Check if its enabled if yes disable It
         // 2. If its open Close device
         if(getDeviceEnabled() == true)
           setDeviceEnabled(false);

        // Only when the service is opened does release close the port, drop the claim, clear the
        // descriptions and unfreeze events, which delivers anything still queued.
        if (open == true) {
			portObject.closeConnection();
			setClaimed(false);

            // This property Indicates the vendor specific description of the
            // Device Service and its software version.
            deviceServiceDescription = "";
			// Events are delivered to application user
            setFreezeEvents(false);
			physicalDeviceDescription = "";
			physicalDeviceName  = "";
        }
	}


    /**
     * checkHealth. Method that actually does the CheckHealth At One of the
     * Following Levels.
     *
                      *JPOS_CH_INTERNAL 1
                      *JPOS_CH_EXTERNAL 2
                      *JPOS_CH_INTERACTIVE 3
     */
    public void checkHealth(int level) throws JposException {

        // The three guards run in this order, so an unopened service reports JPOS_E_ILLEGAL even
        // if it was never claimed, and a claimed but disabled device reports JPOS_E_DISABLED.
        if(open == false)
            throw new JposException (JposConst.JPOS_E_ILLEGAL,"Service is not opened");
            
        if(getClaimed() == false)
            throw new  JposException (JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        if(getDeviceEnabled() == false)
                throw new  JposException (JposConst.JPOS_E_DISABLED,"Device Not Enabled");


        // Any level other than the three JposConst health check constants is rejected with
        // JPOS_E_ILLEGAL before anything is sent.
        switch(level) {
             case JposConst.JPOS_CH_INTERNAL:
                  DoCheckHealthInternal();
                  break;
             case JposConst.JPOS_CH_EXTERNAL:
                  DoCheckHealthExternal();
                  break;

             case JposConst.JPOS_CH_INTERACTIVE:
                  DoCheckHealthInteractive();
                  break;
              default:
                 throw new JposException(JposConst.JPOS_E_ILLEGAL,"Level not Supported");


         }
    }    // end of checkHealth...


    /**
     * Uses the same three guards as checkHealth. After the command switch, every call raises or
     * queues exactly one DirectIO event, even for an unknown command.
     */
    public void directIO(int command, int[] data, Object object) throws JposException{
        if(open == false)
            throw new JposException (JposConst.JPOS_E_ILLEGAL,"Service is not opened");
        if(getClaimed() == false)
            throw new  JposException (JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        if(getDeviceEnabled() == false)
            throw new  JposException (JposConst.JPOS_E_DISABLED,"Device Not Enabled");

        int alignment = POSPrinterConst.PTR_BM_RIGHT;

		 byte[] buffer;
		 switch(command)
		 {

		   // The buffer is a five-byte header followed by one byte per data element, so data of
		   // length 4 yields a 9-byte buffer. object must render as a decimal integer, otherwise
		   // parseInt throws NumberFormatException.
		   case PTR_DI_PRINT_FLASH_BITMAP:
				buffer = new byte[data.length+5];
				buffer[0]=0x1B;
				buffer[1]='a';
				alignment = Integer.parseInt(object.toString());

                // Only PTR_BM_RIGHT, PTR_BM_CENTER and PTR_BM_LEFT select distinct third bytes (2, 1
                // and 0). Every other number, including any positive one, also gives 0.
                switch(alignment)
				{
					case POSPrinterConst.PTR_BM_RIGHT:
						buffer[2]=2;
						break;
					case POSPrinterConst.PTR_BM_CENTER:
						buffer[2]=1;
						break;
					case POSPrinterConst.PTR_BM_LEFT:
						buffer[2]=0;
						break;
					default:
						buffer[2]=0;
						break;
				}

				buffer[3]=0x1C;
				buffer[4]='p';

				int i=5;

				for(int j=0;j<data.length;j++)
				{
					// The cast keeps only the low eight bits of each int, so 300 becomes 44 and
					// 255 becomes -1 as a byte.
					buffer[i]=(byte)data[j];
					i++;
				}
				// The buffer is queued on the print data object, and startPrinting(true) follows
				// each add, here and in every other branch that sends bytes.
				printDataObject.add(buffer);
				printDataObject.startPrinting(true);

			   break;


            // Reads only data[0], so data must hold at least one element. No bytes are sent; the
            // mode is just stored in bitmapResolution, and unknown values fall back to quadruple,
            // the same as the field's default.
            case PTR_DI_SET_BITMAP_MODE:
				switch(data[0])
				{
					case PTR_DI_BMP_NORMAL:
						setBitmapResolution(PTR_DI_BMP_NORMAL);
						break;

					case PTR_DI_BMP_DOUBLE_WIDTH:
						setBitmapResolution(PTR_DI_BMP_DOUBLE_WIDTH);
						break;

					case PTR_DI_BMP_DOUBLE_HEIGHT:
						setBitmapResolution(PTR_DI_BMP_DOUBLE_HEIGHT);
						break;

					case PTR_DI_BMP_QUADRUPLE:
						setBitmapResolution(PTR_DI_BMP_QUADRUPLE);
						break;

					default:
						setBitmapResolution(PTR_DI_BMP_QUADRUPLE);
						break;
				}

				break;
		   // A data[0] value from 0 to 10 is copied unchanged into the third byte; for example
		   // PTR_DI_CHAR_ITALY (6) gives 6. Any other value gives 0, the same as USA.
		   case PTR_DI_SET_INTERNATIONAL_CHAR:
               buffer = new byte[3];
			   buffer[0]=0x1B;
			   buffer[1]='R';
			   switch(data[0])
			   {
			      case PTR_DI_CHAR_USA:
					  buffer[2]=0;
					  break;
				  case PTR_DI_CHAR_FRANCE:
					  buffer[2]=1;
					  break;
				  case PTR_DI_CHAR_GERMANY:
					  buffer[2]=2;
					  break;
				  case PTR_DI_CHAR_UK:
					  buffer[2]=3;
					  break;
				  case PTR_DI_CHAR_DENMARK1:
					  buffer[2]=4;
					  break;
				  case PTR_DI_CHAR_SWEDEN:
					  buffer[2]=5;
					  break;
				  case PTR_DI_CHAR_ITALY:
					  buffer[2]=6;
					  break;
				  case PTR_DI_CHAR_SPAIN1:
					  buffer[2]=7;
					  break;
				  case PTR_DI_CHAR_JAPAN:
					  buffer[2]=8;
					  break;
				  case PTR_DI_CHAR_NORWAY:
					  buffer[2]=9;
					  break;
				  case PTR_DI_CHAR_DENMARK2:
					  buffer[2]=10;
					  break;
				  default:
					  buffer[2]=0;
					  break;
			   }
			   printDataObject.add(buffer);
			   printDataObject.startPrinting(true);
             break;

           case PTR_DI_OUTPUT_NORMAL:
                {
                    // object must be non-null. Its text is converted with the platform default
                    // charset, so non-ASCII characters can produce different bytes on different
                    // systems.
                    String st = object.toString();
                    printDataObject.add(st.getBytes());
                    printDataObject.startPrinting(true);

                }
				break;

            // Sends a fixed three-byte sequence; data and object are ignored for this command.
            case PTR_DI_BEEP_SOUND:
                buffer = new byte[3];
				buffer[0]=29;
				buffer[1]=7;
				buffer[2]=0;
				printDataObject.add(buffer);
				printDataObject.startPrinting(true);

                break;

        }
        
        // Ids come from one counter that starts at 99 and is incremented before use. The first
        // DirectIO event therefore carries id 100 and the next 101, whether it is fired now or
        // queued. The data value is always 0.
        if(getFreezeEvents()==false) {
           directIOOutputID++;
           DirectIOEvent dio = new DirectIOEvent(this,directIOOutputID,0,null);
           eventCallbacks.fireDirectIOEvent(dio);
        }
        else{
            // Queue the event until events are unfrozen
            directIOOutputID++;
			// The id and its 0 read value go into two parallel lists, which setFreezeEvents later
			// drains in pairs.
			try{
				directIOOutputlist.add(directIOOutputID);
			}
			catch(IndexOutOfBoundsException ie){

			}

			try{
				directIOReadvalue.add(0);
			}
			catch(IndexOutOfBoundsException ie){
			}
		}

    }

	/**
	 * Open method. Stores the event callbacks and initializes the
	 * service properties.
	 */

	public void open(String logicalName, EventCallbacks eventCallbacks)
		throws JposException {

        // A second open without an intervening close is rejected.
        if(open == true)
            throw new  JposException (JposConst.JPOS_E_ILLEGAL,"POS Printer Service Device already opened");

        open = true;
         //
        // Store the EventCallbacks...this will be used by other functions
        // to fire the various events
        // Initialize the CheckHealthText Attribute
        // 1.CheckHealth Text
        // 2.Claimed
        // 3.FreezeEvents
        // 4.State
        //

        this.eventCallbacks = eventCallbacks;

        // eventCallbacks is stored before setFreezeEvents(false) runs, because that call fires any
        // events still left in the queues. The claim is reset here, but deviceEnabled is not
        // touched.
        checkHealthText=" ";
        setClaimed(false);             // Set the device as free
        setFreezeEvents(false);        // Set it to be readily available to the
        setState(JposConst.JPOS_S_IDLE);

      }

    /**
     * Method to delete Instance of the Service.
     */

     public void deleteInstance() throws JposException {
         //
         // No code is required for this operation.
         //
      }

  /**
   * Internal functions that actually do some things..
   * Internal functions that actually do some Checks
   */

    void DoCheckHealthInternal() throws JposException {

		// If printing is being done an error is given, else the DLEEOT status is
		// requested and read to decide the result.

		int value=0;


		// A busy state refuses the check before any bytes are sent.
		if(getState()==JposConst.JPOS_S_BUSY)
			throw new JposException(JposConst.JPOS_E_BUSY,"Printer is Busy");

		// The request bytes are queued and sent. After a fixed 50 ms pause, one value is read
		// back; the code does not wait any longer for a reply.
		printDataObject.add(DLEEOTERR);
		printDataObject.startPrinting(true);

		try{
	            Thread.sleep(50);
	   		}
		catch(Exception e){
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Error in thread");
		}
		try {
			value=printDataObject.readData();
		}

        catch(IOException ioe) {
			throw new JposException(JposConst.JPOS_E_FAILURE,"Error in reading");
        }
		// Any of the three listed values marks the check as failed, and every other reply,
		// including 0, counts as complete. Either outcome only sets checkHealthText and does not
		// throw.
		if(value==0x08 || value==0x40 || value==0x20)
			checkHealthText="UnSuccessfull";
		else
	        checkHealthText="InternalHCheck:Complete";
    }           //end of DOCheckHealthInternal..


    /**
     *   DoCheckHealthExternal.
     */

    void DoCheckHealthExternal() throws JposException {
        // Prints a fixed report in pieces: a heading, a banner, the version number and the
        // physical device name, each queued and started separately. The version prints as its
        // decimal digits, "1006003". The device name must be non-null because getBytes is called
        // on it.
        printDataObject.add("\nExternal HCheck!!".getBytes());
		printDataObject.startPrinting(true);
		printDataObject.add("\nJPOS POS PRINTER".getBytes());
		printDataObject.startPrinting(true);
		printDataObject.add("\nService Object Version = ".getBytes());
		printDataObject.startPrinting(true);
		printDataObject.add(Integer.toString(getDeviceServiceVersion()).getBytes());
		printDataObject.startPrinting(true);
		printDataObject.add("\nDevice Name = ".getBytes());
		printDataObject.startPrinting(true);
		printDataObject.add(getPhysicalDeviceName().getBytes());
		printDataObject.startPrinting(true);
	    checkHealthText="ExternalHCheck:Complete";
    }

    /**
     *DoCheckHealthInteracive.
     */

     void DoCheckHealthInteractive() throws JposException {
		 // Sends the same report as the external check under a different heading. Nothing is read
		 // back, so the check completes as soon as the writes are queued without an exception.
		 printDataObject.add("\nInteractive HCheck!!".getBytes());
		 printDataObject.startPrinting(true);
		 printDataObject.add("\nJPOS POS PRINTER".getBytes());
		 printDataObject.startPrinting(true);
		 printDataObject.add("\nService Object Version = ".getBytes());
		 printDataObject.startPrinting(true);
		 printDataObject.add(Integer.toString(getDeviceServiceVersion()).getBytes());
		 printDataObject.startPrinting(true);
		 printDataObject.add("\nDevice Name = ".getBytes());
		 printDataObject.startPrinting(true);
		 printDataObject.add(getPhysicalDeviceName().getBytes());
		 printDataObject.startPrinting(true);

         checkHealthText="InteractiveHCheck:Complete";
    }

    /**
     * Must be set before release runs on an opened service, since release calls closeConnection on
     * it.
     */
    public void setBasePort(SRP270BasePort base) {
        portObject = base;
	}

    public SRP270BasePort getBasePort() throws JposException {
        return portObject;
	}

    /**
     * Methods required to handle the PrintData Object.
     * PrintDataObject A thread that prints data asynchronously..
     */

    public void setAsyncPrintData(SRP270AsyncPrintData object) {
         // Must be set before checkHealth or directIO sends anything, because every sending branch
         // queues bytes on it.
         printDataObject = object;
    }

    /**
    * @return The asynchronous print data object.
    */
    public SRP270AsyncPrintData getAsyncPrintData() throws JposException{
            return printDataObject;
    }

    /**
   * Methods to handle the EventCallback Object that is used for firing events.
   */

     public void setEventCallbacks(EventCallbacks eventCallbacks) {
         // open also overwrites this reference with the callbacks it is given.
         this.eventCallbacks = eventCallbacks;
     }

     public EventCallbacks getEventCallbacks() {
         return eventCallbacks;
     }

     /**
     * Methods to access SpecialChars. This is used as a delimiter
     * to separate out commands from the print data.
      */

     public String getSpecialChars() {
         return specialChars;
     }


     /**
      * Methods that access the list of pending output ids.
      */

      public ArrayList getOutputIDList() {
          // Returns the live list, so any id added to it is fired as an OutputCompleteEvent the
          // next time events are unfrozen.
          return outputIdlist;
      }

      public void setOutputIDList(Integer outputId) {
          // Appends one id rather than replacing the list. Duplicates are kept, and each one fires
          // its own event.
          outputIdlist.add(outputId);
      }

      public int getBitmapResolution() {
          return bitmapResolution;
      }

      public void setBitmapResolution(int res) {
          bitmapResolution=res;
      }

    /**
     * A reference to the port object that intefaces to the physical device
     */

    private  SRP270BasePort portObject = null;

    /**
     * A reference to the print data thread that sends print data asynchronously.
     */

    private SRP270AsyncPrintData printDataObject = null;

    /**
     *       An Instance of EventCallbacks that is to be Used
     */

     private EventCallbacks eventCallbacks = null;
// --------------------------------------- Data Members for general usage -----------
    /**
     * Indicates if the service is already opened
     */

    private boolean open = false;

     /**
     * Special chars used to delimit commands
     */

     private String specialChars = "!@#$%SEM JPOS SPECIAL CHARS%$#@!";



	 /**
     * An array list of output ids whose events are waiting to be delivered.
      */

      private ArrayList outputIdlist = new ArrayList();


      /**
       * Ids and read values of DirectIO events queued while events are frozen.
       */

      private int directIOOutputID = 99;

      /**
       * Ids of DirectIO events held while events are frozen; this list stays the same length as
       * directIOReadvalue.
       */
      private ArrayList directIOOutputlist= new ArrayList();

      /**
       * One read value per queued id; directIO always stores 0.
       */
      private ArrayList directIOReadvalue= new ArrayList();


      /**
      *Data members..
      */
      private String checkHealthText = "";

      /**
       * Set by claim and cleared by release. It also gates enabling, checkHealth and directIO.
       */
      private boolean claimed = false;

      private boolean deviceEnabled = false;

       // This property Indicates the vendor specific description of the
       // Device Service and its software version.
       private String deviceServiceDescription="1.6";


      /**
       * JavaPOS encodes a version as major times 1000000 plus minor times 1000 plus build, so this
       * value reads as 1.6.3.
       */
      private int deviceServiceVersion = 1006003;

      /**
     * freezeEvents is initialized to false..
     */

     private boolean freezeEvents = false;

	 // This property Indicates the Vendor Specific description of the
     // physical Device.
     private String physicalDeviceDescription = "";



     // This property  gives the name of the physical device for the Vendor...
     private String physicalDeviceName="";

     //
     // State of the Device used for Asynchronous Printing...
     // Possible SubClasses are JPOS_S_BUSY and JPOS_S_IDLE
      private int state = JposConst.JPOS_S_CLOSED;


      //............... Some Constants used for the Class...................

      private static byte[] cmdLF = {0x0A};
	  private  final String SERV_DESC = "serviceClass";
	  private final String DEVICE_DESC= "productDescription";
	  private final String DEVICE_NAME = "productName";
	  
	  /**
	   * Stays quadruple until directIO command 110 or setBitmapResolution changes it. This class
	   * only stores the value.
	   */
	  private int bitmapResolution = PTR_DI_BMP_QUADRUPLE;

	  /**
	   * The request DoCheckHealthInternal sends before it reads one status value back.
	   */
	  private byte[] DLEEOTERR = {0x10,0x04,0x03};

	 

	     /* Constants for International Character Sets */
	
	 private static final int PTR_DI_CHAR_USA = 0;
	 private static final int PTR_DI_CHAR_FRANCE = 1;
	 private static final int PTR_DI_CHAR_GERMANY = 2;
	 private static final int PTR_DI_CHAR_UK = 3;
	 private static final int PTR_DI_CHAR_DENMARK1 = 4;
	 private static final int PTR_DI_CHAR_SWEDEN = 5;
	 private static final int PTR_DI_CHAR_ITALY = 6;
	 private static final int PTR_DI_CHAR_SPAIN1 = 7;
	 private static final int PTR_DI_CHAR_JAPAN = 8;
	 private static final int PTR_DI_CHAR_NORWAY = 9;
	 private static final int PTR_DI_CHAR_DENMARK2 = 10;

	     /* DirectIO commands */

	 private static final int PTR_DI_OUTPUT_NORMAL = 100;
	 /**
	  * Command codes accepted by directIO. Any other code sends no bytes but still produces a
	  * DirectIO event.
	  */
	 private static final int PTR_DI_SET_BITMAP_MODE = 110;
	 private static final int PTR_DI_PRINT_FLASH_BITMAP = 111;
	 private static final int PTR_DI_SET_INTERNATIONAL_CHAR = 140;
	 private static final int PTR_DI_BEEP_SOUND = 600;
	

	     /* Constants for Bitmap Resolution*/

	 private static final int PTR_DI_BMP_NORMAL = 0;
	 private static final int PTR_DI_BMP_DOUBLE_WIDTH = 1;
	 private static final int PTR_DI_BMP_DOUBLE_HEIGHT = 2;
	 private static final int PTR_DI_BMP_QUADRUPLE = 3;

	
}                                                                                                       // end of the class
