/*
 * Keeps the common JPOS state of an SRP270 printer service (open, claimed, enabled, frozen events,
 * state and check-health text) and implements the BaseService calls that move between those
 * states. open marks the service open and stores the event callbacks, and claim and
 * setDeviceEnabled must follow in that order before checkHealth or directIO will run; release and
 * close undo these steps in reverse. Printer output never goes straight to the port: bytes are
 * added to the SRP270AsyncPrintData object and then startPrinting(true) is called, while the
 * SRP270BasePort object is only closed here, on release. While events are frozen, output-complete
 * ids and DirectIO ids are queued in lists and fired in order once setFreezeEvents(false) is
 * called.
 */
import java.io.IOException;
import java.util.ArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.OutputCompleteEvent;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Common JPOS device service for the SRP270 printer: standard properties,
 * open/claim/release/close handling, checkHealth and directIO.
 */
abstract public class SRP270DeviceService implements BaseService{
    /**
     * Connection that release closes; it is set only through setBasePort, so it must be set before
     * release runs on an open service.
     */
    private SRP270BasePort portObject = null;
    /**
     * Queue that every printer command passes through: directIO and the health checks add bytes to
     * it and then call startPrinting(true), and the internal check also reads the printer's reply
     * from it.
     */
    private SRP270AsyncPrintData printDataObject = null;
    /**
     * Callbacks stored by open or setEventCallbacks and used to fire every DirectIO and
     * OutputComplete event.
     */
    private EventCallbacks eventCallbacks = null;
    /**
     * True between open and close; open refuses a second call, and close, checkHealth and directIO
     * refuse to run while it is false.
     */
    private boolean open = false;
    private String specialChars = "!@#$%SEM JPOS SPECIAL CHARS%$#@!";
    /**
     * Output-complete ids held back while events are frozen; they come in through setOutputIDList
     * and are fired oldest first when freezing ends.
     */
    private ArrayList outputIdlist = new ArrayList();
    /**
     * Last DirectIO event id handed out; each directIO call adds one before using it, so the first
     * call reports 100.
     */
    private int directIOOutputID = 99;
    /**
     * Works as a pair with directIOReadvalue: every frozen directIO call adds one entry to each
     * list, and setFreezeEvents removes index 0 from both together, so an id and its value always
     * share a position.
     */
    private ArrayList directIOOutputlist = new ArrayList();
    private ArrayList directIOReadvalue = new ArrayList();
    private String checkHealthText = "";
    private boolean claimed = false;
    private boolean deviceEnabled = false;
    private String deviceServiceDescription = "";
    /**
     * Returned unchanged by getDeviceServiceVersion and printed as the decimal text 1006003 by the
     * external and interactive health checks.
     */
    private int deviceServiceVersion = 1006003;
    private boolean freezeEvents = false;
    private String physicalDeviceDescription = "";
    private String physicalDeviceName = "";
    /**
     * Starts as JPOS_S_CLOSED; open sets JPOS_S_IDLE, close sets it back, and the internal health
     * check refuses to run while it is JPOS_S_BUSY.
     */
    private int state = JposConst.JPOS_S_CLOSED;
    private static byte[] cmdLF = {0x0a};
    private final String SERV_DESC = "serviceClass";
    private final String DEVICE_DESC = "productDescription";
    private final String DEVICE_NAME = "productName";
    /**
     * Bytes the internal health check queues before it reads back the printer's one-value reply.
     */
    private byte[] DLEEOTERR =      {0x10,
                                     0x04,
                                     0x03};
    /**
     * Character-set ids accepted in data[0] by the PTR_DI_SET_INTERNATIONAL_CHAR directIO command.
     */
    private static final int PTR_DI_CHAR_USA           = 0;
    private static final int PTR_DI_CHAR_FRANCE       =  1;
    private static final int PTR_DI_CHAR_GERMANY      =  2;
    private static final int PTR_DI_CHAR_UK           =  3;
    private static final int PTR_DI_CHAR_DENMARK1     =  4;
    private static final int PTR_DI_CHAR_SWEDEN       =  5;
    private static final int PTR_DI_CHAR_ITALY        =  6;
    private static final int PTR_DI_CHAR_SPAIN1       =  7;
    private static final int PTR_DI_CHAR_JAPAN        =  8;
    private static final int PTR_DI_CHAR_NORWAY       =  9;
    private static final int PTR_DI_CHAR_DENMARK2     = 10;
    /**
     * directIO command codes; any command that is not handled below still produces a DirectIO
     * event but queues no bytes.
     */
    private static final int PTR_DI_OUTPUT_NORMAL      = 100;         /* Normal print output */
    private static final int PTR_DI_SET_BITMAP_MODE   = 110;
    private static final int PTR_DI_PRINT_FLASH_BITMAP = 111;
    private static final int PTR_DI_SET_INTERNATIONAL_CHAR = 140;
    private static final int PTR_DI_BEEP_SOUND         = 600;

    public SRP270DeviceService() {
    }

    /*get and set methods for headers */

    // Headers required for device control
    public String getCheckHealthText() throws JposException {
        return this.checkHealthText;
    }

    public boolean getClaimed() throws JposException {
        return this.claimed;
    }

    public void setClaimed(boolean claimed) throws JposException {
        this.claimed = claimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }
    /**
     * Only the claimed check guards this; the port and the print queue are not touched, and the
     * flag is simply recorded for checkHealth and directIO to test.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        if (getClaimed() == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Device Not claimed");
        }
        this.deviceEnabled = deviceEnabled;
    }

    // Optional headers
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    public void setDeviceServiceDescription(String deviceServiceDescription) {
        this.deviceServiceDescription = deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }
    /**
     * The flag is stored first so the check below sees the new value: passing false drains both
     * queues at once, while passing true only holds back later events. Output-complete events are
     * fired before any queued DirectIO event, and each kind keeps the order in which it was
     * queued. With nothing queued, passing false fires nothing, as happens on open and on release.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        this.freezeEvents = freezeEvents;
        if (getFreezeEvents() == false) {
            // deliver the events queued while events were frozen
            while (outputIdlist.isEmpty() != true) {
                int id = ((Integer)outputIdlist.remove(0)).intValue();
                OutputCompleteEvent event_out = new OutputCompleteEvent(this, id);
                eventCallbacks.fireOutputCompleteEvent(event_out);
            }
            while (directIOOutputlist.isEmpty() != true) {
                // Each queued DirectIO event carries its stored id and its paired value, which
                // directIO always queues as 0, and no object.
                int id = (Integer)directIOOutputlist.remove(0);
                int data = (Integer)directIOReadvalue.remove(0);
                DirectIOEvent event = new DirectIOEvent(this, id, data, null);
                eventCallbacks.fireDirectIOEvent(event);
            }
        }
    }


    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }


    public void setPhysicalDeviceDescription(String physicalDeviceDescription) {
        this.physicalDeviceDescription = physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }


    public void setPhysicalDeviceName(String physicalDeviceName) {
        this.physicalDeviceName = physicalDeviceName;
    }

    public int getState() throws JposException {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /*End of "get & set" methods  for the headers*/


    // The implementations for the various JPOS interfaces begin here

    /*
     * This function claims ownership of the printer for exclusive access by the
     * calling application.
     */
    public void claim(int timeout) throws JposException {
      // Claiming only records the flag and does not open the port; a second claim before release
      // fails with JPOS_E_CLAIMED.
      if (true == this.getClaimed())
      {
        throw new JposException(JposConst.JPOS_E_CLAIMED,
         "Device already claimed");
      }
      this.setClaimed(true) ;
    }

    /*
     * This method closes the service instance previously opened by open() method.
     * The instance will no longer have control over the physical device.
     */

    public void close() throws JposException {
        // close still works while the device is claimed and enabled: it calls release first, which
        // disables the device, closes the port and fires frozen events, and only then marks the
        // service closed.
        if(this.open == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "Device Not Opened ");
        }
        if(getClaimed() == true) {
            release();
        }
        this.setState(JposConst.JPOS_S_CLOSED);
        open = false;
    }

    /*
     * This release()method allows an application to relinquish acess to a device
     * that has been claimed
     */
    public void release()  throws JposException {
        // The steps run in order: disable first, then, only while open, close the port connection,
        // clear claimed, unfreeze events and blank the descriptions.
        if (getClaimed() == false)
        {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Device NOT claimed");
        }
        if(getDeviceEnabled() == true) {
            setDeviceEnabled(false);
        }
        if(this.open== true) {
            // If closeConnection throws JposException, claimed stays true and the later steps are
            // skipped.
            this.portObject.closeConnection();
            this.setClaimed(false);

            deviceServiceDescription = "";

            // Clearing freeze here fires every event queued while frozen before the device is
            // given up.
            setFreezeEvents(false);

            physicalDeviceDescription = "";
            physicalDeviceName = "";
        }
    }

    /*
     * Runs the internal, external or interactive health check selected by level.
     */

    public void checkHealth(int level) throws JposException {
        // The three guards run in this order, so an unopened service reports JPOS_E_ILLEGAL even
        // when it is also unclaimed or disabled.
        if (this.open == false) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "Service is not opened");
        }
        if (getClaimed() == false) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
            "Device Not Clamied");
        }
        if (getDeviceEnabled() == false) {
            throw new JposException(JposConst.JPOS_E_DISABLED,
            "Device Not Enabled");
        }

        // Each level calls its Do method, which stores its result in checkHealthText; for example,
        // JPOS_CH_EXTERNAL leaves "ExternalHCheck:Complete". Any other level fails with
        // JPOS_E_ILLEGAL and leaves checkHealthText unchanged.
        switch (level){
            case JposConst.JPOS_CH_INTERNAL:
                this.DoCheckHealthInternal();
                break;
            case JposConst.JPOS_CH_EXTERNAL:
                this.DoCheckHealthExternal();
                break;
            case JposConst.JPOS_CH_INTERACTIVE:

                this.DoCheckHealthInteractive();
                break;

            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "Level not Supported");
        }

    }

    /*
     * The cmd argument specifies the command to be carried out by directIO().
     * PTR_DI_OUTPUT_NORMAL prints the string form of the object.
     * PTR_DI_SET_INTERNATIONAL_CHAR selects the international character set
     * given in data[0].
     * A DirectIO event is fired afterwards, or queued while events are frozen.
     */

    public void directIO(int command,
                             int[] data, Object object) throws JposException
      {
          if(this.open == false) {
              throw new JposException(JposConst.JPOS_E_ILLEGAL,
              "Service is not opened");
          }
          if (getClaimed() == false) {
              throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
              "Device Not Clamied");
          }
          if (getDeviceEnabled() == false) {
              throw new JposException(JposConst.JPOS_E_DISABLED,
              "Device Not Enabled");
          }

          // Three-byte command used only by the international-character case; its first two bytes
          // are fixed and the third comes from data[0].
          byte [] specialCommand = new byte[3];
          int mode = 0;
          switch(command)
          {
              case PTR_DI_OUTPUT_NORMAL:
                    {
                        // The object's toString text is queued as bytes in the platform default
                        // charset, so object must not be null; data is ignored for this command.
                        printDataObject.add(object.toString().getBytes());
                        printDataObject.startPrinting(true);
                    }
                    break;
              case PTR_DI_BEEP_SOUND:

                     break;
              case PTR_DI_SET_INTERNATIONAL_CHAR:
                  specialCommand[0] = 27;
                  specialCommand[1] = 82;
                  // Every listed character-set id maps to the byte of the same value, e.g.
                  // PTR_DI_CHAR_GERMANY (2) sends 2 and PTR_DI_CHAR_DENMARK2 (10) sends 10. Any
                  // other value, such as 42, falls to the default and sends 0, the same as
                  // PTR_DI_CHAR_USA. data must hold at least one element.
                  switch (data[0]) {
                      case SRP270DeviceService.PTR_DI_CHAR_USA:
                                   specialCommand[2] = 0;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_DENMARK1:
                                   specialCommand[2] = 4;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_DENMARK2:
                                   specialCommand[2] = 10;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_FRANCE:
                                   specialCommand[2] = 1;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_GERMANY:
                                   specialCommand[2] = 2;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_ITALY:
                                   specialCommand[2] = 6;
                              break;
                   case SRP270DeviceService.PTR_DI_CHAR_JAPAN:
                                specialCommand[2] = 8;
                           break;
                  case SRP270DeviceService.PTR_DI_CHAR_NORWAY:
                               specialCommand[2] = 9;
                           break;
                      case SRP270DeviceService.PTR_DI_CHAR_SPAIN1:
                                   specialCommand[2] = 7;
                              break;
                      case SRP270DeviceService.PTR_DI_CHAR_SWEDEN:
                                   specialCommand[2] = 5;
                              break;
                   case SRP270DeviceService.PTR_DI_CHAR_UK:
                                specialCommand[2] = 3;
                           break;
                      default:
                              specialCommand[2] = 0;
                              break;
                      }
                      printDataObject.add(specialCommand);
                      printDataObject.startPrinting(true);
                      break;
              case PTR_DI_SET_BITMAP_MODE:
                  break;
                default:
                  break;

      }
          // An event is produced for every command, including those that queued nothing. When not
          // frozen, the id is incremented and the event fired at once with value 0, so three calls
          // in a row report ids 100, 101 and 102.
          if(getFreezeEvents() == false) {
              this.directIOOutputID += 1;
              DirectIOEvent directiodoneobj = new DirectIOEvent(this, directIOOutputID, 0, null);
              eventCallbacks.fireDirectIOEvent(directiodoneobj);
          }
          else if( getFreezeEvents() == true) {
              // When frozen, the id is still taken now, so ids stay in call order, and the id and
              // its 0 value are queued side by side for setFreezeEvents to fire later.
              directIOOutputID +=1;
              try {
                  directIOOutputlist.add(directIOOutputID);
              } catch (IndexOutOfBoundsException e) {
              }
              try {
                  directIOReadvalue.add(0);
              } catch (IndexOutOfBoundsException e) {
              }
          }
      }


    public void deleteInstance() throws JposException {
    }

    /*
     * This method establishes a connection between a Control Object instance and
     * it's corresponding Service Instance
     */

    /**
     *@param deviceName the name the service is opened with
     *@param eventCallbacks the callbacks used to fire events to the control
     */
    public void open(String deviceName, EventCallbacks eventCallbacks)
                                                      throws JposException {
      // A second open without close fails with JPOS_E_ILLEGAL; the port connection itself is not
      // opened here.
      if(open == true) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Device already opened");
      }
      /* Set the properties to their initial values */
      this.open = true;
      // The callbacks must be stored before setFreezeEvents(false) runs below, because that call
      // fires any queued events through them.
      this.eventCallbacks = eventCallbacks;

      // checkHealthText becomes a single space until a health check sets it.
      this.checkHealthText = " ";
      this.setClaimed(false);
      this.setFreezeEvents(false);

      this.setState(JposConst.JPOS_S_IDLE);

    }

    public void setBasePort (SRP270BasePort portObject) {
        this.portObject = portObject;
    }

    public SRP270BasePort getBasePort() throws JposException {
        return portObject;
    }

    public void setAsyncPrintData(SRP270AsyncPrintData printDataObject) {
        this.printDataObject = printDataObject;
    }

    public SRP270AsyncPrintData getAsyncPrintData() throws JposException {
        return this.printDataObject;
    }

    public void setEventCallbacks(EventCallbacks eventCallbacks) {
        this.eventCallbacks = eventCallbacks;
    }

    public EventCallbacks getEventCallbacks() {
        return this.eventCallbacks;
    }

    public String getSpecialChars() {
        return this.specialChars;
    }

    /**
     * Returns the live queue itself, so anything a caller adds or removes changes which ids are
     * fired when freezing ends.
     */
    public ArrayList getOutputIDList() {
        return this.outputIdlist;
    }

    /**
     * Appends one id to outputIdlist rather than replacing the list; the id is fired as an
     * OutputCompleteEvent only when setFreezeEvents(false) is next called.
     */
    public void setOutputIDList(Integer output) {
        this.outputIdlist.add(output);
    }
    /*------------------------------------------------------------------------
                    Private Methods
     ------------------------------------------------------------------------*/

    /**
     * Internal check: asks the printer for its status and records the result.
     */
    void DoCheckHealthInternal()
            throws JposException {
      // Refuses to run while the state is JPOS_S_BUSY, then queues DLEEOTERR, waits 50 ms for the
      // printer to answer and reads one value through the print queue.
      int charsRead = 0;
      if (getState() == JposConst.JPOS_S_BUSY ) {
          throw new JposException(JposConst.JPOS_E_BUSY,
          "Printer is Busy");
      }
      printDataObject.add(this.DLEEOTERR );
      printDataObject.startPrinting(true);
      try{
          // An interrupted pause is reported as JPOS_E_ILLEGAL, and no reply is read.
          Thread.sleep(50);
      } catch (Exception e) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Error in thread");
      }
      try{
          charsRead = printDataObject.readData();
      } catch (java.io.IOException e) {
          throw new JposException(JposConst.JPOS_E_FAILURE,
          "Error in reading");
      }
      // The reply is compared with three fixed values: a match records "UnSuccessfull" and
      // anything else records "InternalHCheck:Complete". A failing result throws nothing, so the
      // caller learns of it only from checkHealthText.
      if (charsRead == 8 || charsRead == 0x40 || charsRead == 0x20) {
          this.checkHealthText = "UnSuccessfull";
      }
      else {
          this.checkHealthText = "InternalHCheck:Complete";
      }
    }


    /**
     * External check: prints a test text with the service version and the
     * device name.
     */

    void DoCheckHealthExternal()
            throws JposException {
        // Each piece of text is queued with startPrinting(true) called right after it, so the
        // printout shows the heading, "JPOS POS PRINTER", the service version and the physical
        // device name, each after a newline. getPhysicalDeviceName must not return null here,
        // because getBytes is called on it.
        printDataObject.add("\nExternal HCheck!!".getBytes());
        printDataObject.startPrinting(true);
        printDataObject.add("\nJPOS POS PRINTER".getBytes());
        printDataObject.startPrinting(true);
        printDataObject.add("\nService Object Version = ".getBytes());
        printDataObject.startPrinting(true);
        String serviceVersion = Integer.toString(getDeviceServiceVersion());
        printDataObject.add(serviceVersion.getBytes());
        printDataObject.startPrinting(true);
        printDataObject.add("\nDevice Name = ".getBytes());
        printDataObject.startPrinting(true);
        String device = getPhysicalDeviceName();
        printDataObject.add(device.getBytes());
        printDataObject.startPrinting(true);
      // The result is recorded once everything is queued; whether the printer actually printed it
      // is not checked.
      this.checkHealthText = "ExternalHCheck:Complete";
    }


    /**
     * Interactive check: prints a test text with the service version and the
     * device name.
     */

    void DoCheckHealthInteractive()
             throws JposException {
         // Prints the same text as the external check under a different heading, and no operator
         // input is awaited before checkHealthText is set.
         printDataObject.add("\nInteractive HCheck!!".getBytes());
         printDataObject.startPrinting(true);
         printDataObject.add("\nJPOS POS PRINTER".getBytes());
         printDataObject.startPrinting(true);
         printDataObject.add("\nService Object Version = ".getBytes());
         printDataObject.startPrinting(true);
         String serviceVersion = Integer.toString(getDeviceServiceVersion());
         printDataObject.add(serviceVersion.getBytes());
         printDataObject.startPrinting(true);
         printDataObject.add("\nDevice Name = ".getBytes());
         printDataObject.startPrinting(true);
         String device = getPhysicalDeviceName();
         printDataObject.add(device.getBytes());
         printDataObject.startPrinting(true);
         this.checkHealthText = "InteractiveHCheck:Complete";
       }

}
