/*
 * Provides a JavaPOS cash drawer service that has no port of its own and sends every command
 * through an SRP270POSPrinterService, which must be passed as the service instance. The usual call
 * order is open, claim, then setDeviceEnabled(true); openDrawer, waitForDrawerClose, checkHealth
 * and directIO each refuse to run before that sequence. openDrawer writes a fixed command and
 * records the drawer as open, while waitForDrawerClose polls the printer's status reply and sounds
 * a buzzer until the drawer reads as closed. DirectIO events held while
 * events are frozen are fired in order when freezing is turned off; release and close undo the
 * sequence.
 */
import java.util.ArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.CashDrawerService16;
import jpos.services.EventCallbacks;

/** <b>SRP270CashDrawerService class</b>
 *
 * The Class which implements the Jpos CashDrawer Interface and there by providing the
 * basic communication of the <b>POS Printer</b> with the Java Programs.
 */
public class SRP270CashDrawerService implements CashDrawerService16, BaseService
{
    /**Dummy Constructor
     */
    public SRP270CashDrawerService()
    {
        
    }
    /**Constructor
     *@param instance: serviceInstance for the class to use the properties of SRP270Serviceinstance class
     *@param deviceServiceDescription : Description of the device Service
     *@param physicalDeviceDescription : Description of the physical device
     *@param physicalDeviceName : Name of the physical device
     */
    public SRP270CashDrawerService(JposServiceInstance instance,
    String deviceServiceDescription, String physicalDeviceDescription,String physicalDeviceName)
    {
        // The cast throws ClassCastException unless the service instance is the printer service;
        // this reference is what open later checks for null.
        printerService = (SRP270POSPrinterService)instance;
        setDeviceServiceDescription(deviceServiceDescription);
        setPhysicalDeviceDescription(physicalDeviceDescription);
        setPhysicalDeviceName(physicalDeviceName);
        
    }

    public String getCheckHealthText() throws JposException
    {
        // A single space is returned whatever checkHealth did.
        return " ";
        
    }

    public boolean getClaimed() throws JposException
    {
        return claimed;
    }

    public void setClaimed(boolean claimed) throws JposException
    {
        this.claimed=claimed;

    }

    public boolean getDeviceEnabled() throws JposException
    {
        return deviceEnabled;
    }

    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // Enabling or disabling needs a claimed device, which is why release disables before it
        // unclaims.
        if(getClaimed() == false)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Device Not claimed");
        this.deviceEnabled = deviceEnabled;   
    }

    public String getDeviceServiceDescription() throws JposException
    {
        return deviceServiceDescription;
    }
    
    
    
    public void setDeviceServiceDescription(String deviceServiceDescription)
    {
        this.deviceServiceDescription = deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException
    {
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException
    {
        return freezeEvents;
    }
    

    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        this.freezeEvents = freezeEvents;
        
        //when the events are no longer frozen the queued DirectIO events are fired
        if (getFreezeEvents() == false)
        {
            // The two lists are parallel: the nth entry of each forms one event's number and data,
            // so they must be kept the same length or remove(0) on the shorter one throws
            // IndexOutOfBoundsException.
            while(!directIOOutputlist.isEmpty())
            {
                int eventNumber = (Integer)directIOOutputlist.remove(0);
                int outputData = (Integer)directIOReadvalue.remove(0);
                
                // The event carries no object data, and eventCallbacks must have been set by open.
                DirectIOEvent eve = new DirectIOEvent(this,eventNumber,outputData,null);
                eventCallbacks.fireDirectIOEvent(eve);
                
            }
        }  
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        return physicalDeviceDescription;
    }

    public void setPhysicalDeviceDescription(String physicalDeviceDescription)
    {
        this.physicalDeviceDescription = physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException
    {
        return physicalDeviceName;
    }

    public void setPhysicalDeviceName(String physicalDeviceName)
    {
        this.physicalDeviceName = physicalDeviceName;
    }

    public int getState() throws JposException
    {
        return state;
    }

    public void setState(int state)
    {
        this.state=state;
    }

    public void claim(int timeout) throws JposException
    {
        // The timeout argument is not used; a second claim fails at once.
        if(getClaimed()==true)
            throw new JposException(JposConst.JPOS_E_CLAIMED, "Device already claimed");
        setClaimed(true);
    }

    public void close() throws JposException
    {
        if(!getCashDrawerServiceOpened())
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Cash Drawer Service Device Not Opened ");
        // Closing a claimed device releases it first, which also disables it.
        if(getClaimed() == true)
            release();
        setState(JposConst.JPOS_S_CLOSED);
        setCashDrawerServiceOpened(false);
    }

    public void release() throws JposException
    {
        // On a service that is not open, release returns without doing anything or throwing.
        if (getCashDrawerServiceOpened())
        {
            if (getClaimed() == false)
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"Device NOT claimed");
            
            // Disabling has to happen while still claimed, since setDeviceEnabled throws on an
            // unclaimed device.
            if (getDeviceEnabled() == true)
                setDeviceEnabled(false);
            setClaimed(false);
            // Releasing also blanks the descriptive strings, so they read as empty from then on
            // unless set again.
            deviceServiceDescription=  "";
            // Turning freezing off fires any queued DirectIO events before release returns.
            setFreezeEvents(false);
            physicalDeviceDescription = "";
            physicalDeviceName = "";
        }
    }

    public void checkHealth(int level) throws JposException
    {
        if (getCashDrawerServiceOpened() == false)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Service is not opened");
        if (getClaimed() == false)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        if (getDeviceEnabled() == false)
            throw new JposException(JposConst.JPOS_E_DISABLED,"Device Not Enabled");
        // Only the level is validated; for the three known levels nothing is tested and the health
        // text stays a single space.
        switch (level)
        {
            case JposConst.JPOS_CH_INTERNAL:
            case JposConst.JPOS_CH_EXTERNAL:
            case JposConst.JPOS_CH_INTERACTIVE:
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"Level not Supported");
        }
    }

    public void directIO(int command, int[] pLong, Object pString) throws JposException
    {
        if(getCashDrawerServiceOpened() == false)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Service is not opened");
        if(getClaimed() == false)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        // Apart from these state checks, the command and its arguments are ignored.
        if(getDeviceEnabled() == false)
            throw new JposException(JposConst.JPOS_E_DISABLED,"Device Not Enabled");
        
    }

    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
    {
        // Without a printer service there is no way to reach the device, so open fails.
        if(printerService == null)
        {
            setCashDrawerServiceOpened(false);
            
            throw new JposException(JposConst.JPOS_E_ILLEGAL,"POS Printer Service not opened ");
        }
        if(getCashDrawerServiceOpened())
        {
            System.out.println("inside open");

            throw new JposException(JposConst.JPOS_E_ILLEGAL,"Cash Drawer Device already opened");
        }
        else
        {
            // Reopening resets the claim, the freeze flag and the state to idle; the descriptions
            // are not reset here.
            capStatus = false;
            setCashDrawerServiceOpened(true);
            setEventCallbacks(eventCallbacks);
            checkHealthText = " ";
            setClaimed(false);
            setFreezeEvents(false);
            setState(JposConst.JPOS_S_IDLE);            
        }
    }

    public void deleteInstance() throws JposException
    {
        
    }

    /** Method to set the EventCallbacks
     *@param eventCallbacks
     */
    public void setEventCallbacks(EventCallbacks eventCallbacks)
    {
        this.eventCallbacks = eventCallbacks;
    }

    /** Method to get the EventCallbacks
     *@return eventCallbacks
     */
    public EventCallbacks getEventCallbacks()
    {
        return eventCallbacks;
    }

    /**to get the Flag <br>
     * whether the CashDrawerService is opened or not
     *@return boolean Value true if the Service is Open, False if it is not opened
     */
    public boolean getCashDrawerServiceOpened()
    {
        return cashDrawerServiceOpen;
    }

    /**to set the Flag <br>
     * Value
     *@param cashDrawerServiceOpened value of the flag to be set
     */
    public void setCashDrawerServiceOpened(boolean cashDrawerServiceOpened)
    {
        this.cashDrawerServiceOpen = cashDrawerServiceOpened;
    }
    
//Variable Declarations for various objects
    
    private EventCallbacks eventCallbacks = null; 
    private boolean cashDrawerServiceOpen = false;
    
    private int directIOOutputID = 99;
    /**
     * Queue of DirectIO event numbers, paired by position with directIOReadvalue and drained by
     * setFreezeEvents(false).
     */
    private ArrayList directIOOutputlist = new ArrayList();
    private ArrayList directIOReadvalue = new ArrayList();
    
    private String checkHealthText = " ";
    private boolean claimed = false;
    private boolean deviceEnabled = false;
    private String deviceServiceDescription = "1.6";
    /**
     * JavaPOS version encoding major*1000000 + minor*1000 + build, here 1.6.1.
     */
    private int deviceServiceVersion = 1006001;
    private boolean freezeEvents = false;
    private String physicalDeviceDescription = "";
    private String physicalDeviceName = "";
    private int state = JposConst.JPOS_S_CLOSED;
    
    private static byte[] cmdLF={0x0A};
    
    private final String SERV_DESC = "serviceClass";
    private final String DEVICE_DESC = "productDescription";
    private final String DEVICE_NAME = "productName";

    private SRP270POSPrinterService printerService;
    private boolean capStatus = false;
    private boolean multiDrawerDetectStatus = false;
    private boolean isDrawerOpened = false;
    private int m_iPowerReporting = JposConst.JPOS_PR_NONE;
    private int m_iPowerNotify = JposConst.JPOS_PN_DISABLED;
    private int m_iPowerState = JposConst.JPOS_PS_UNKNOWN;

    public boolean getCapStatusMultiDrawerDetect() throws JposException
    {
        return multiDrawerDetectStatus;
    }

    public int getCapPowerReporting() throws JposException
    {
        return m_iPowerReporting;
    }

    public int getPowerNotify() throws JposException
    {
        return m_iPowerNotify;
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
        this.m_iPowerNotify = powerNotify;
    }

    public int getPowerState() throws JposException
    {
        return m_iPowerState;
    }

    public boolean getCapStatus() throws JposException
    {
        return capStatus;
    }

    public boolean getDrawerOpened() throws JposException
    {
        return isDrawerOpened;
    }


    public void setDrawerOpened(boolean isDrawerOpened) throws JposException
    {
        this.isDrawerOpened=isDrawerOpened;
    }
    
    public void openDrawer() throws JposException
    {
        // The five command bytes are sent in one write through the printer service.
        byte[] Buff = new byte[5];
        if (getCashDrawerServiceOpened() == false)
        {
            throw new JposException(JposConst.JPOS_E_CLOSED,"Cash Drawer Service is not opened");
        }
        if (getClaimed() == false)
        {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        }
        if (getDeviceEnabled() == false)
        {
            throw new JposException(JposConst.JPOS_E_DISABLED,"Device Not Enabled");
        }
        Buff[0] = 0x1B;
        Buff[1] = 0x70;
        Buff[2] = 0x30;
        Buff[3] = 0x64;
        Buff[4] = 0x64;

        printerService.writeCashDrawerServiceData(Buff);
        // The opened flag is set without reading any status back from the device.
        setDrawerOpened(true);
    }
    
    /**
     * Divides beepDuration into polling slots, one status request per slot, so a beepDuration of
     * 1200 gives at least 2 polls.
     */
    private static final int POLLING_SLEEP_MAX=500;

    /**
     * Status request written before each poll; the reply is read back through
     * readCashDrawerServiceData.
     */
    private byte[] DLEEOTOPEN={0x10,0x04,0x01};


    public void waitForDrawerClose(int beepTimeout, int beepFrequency,
            int beepDuration, int repeatDelay) throws JposException
    {
        if (!getCashDrawerServiceOpened())
        {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Cash Drawer Service is not opened");
        }
        if (!getClaimed())
        {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device Not Clamied");
        }
        if (!getDeviceEnabled())
        {
            throw new JposException(JposConst.JPOS_E_DISABLED,"Device Not Enabled");
        }

        try
        {
            // The whole beepTimeout is waited before the first poll; a negative value makes sleep
            // throw, and that is ignored, while an interrupt ends the wait.
            Thread.sleep(beepTimeout);
        }
        catch(InterruptedException iex)
        {
            Thread.currentThread().interrupt();
            return;
        }
        catch(Exception iex)
        {
            // do nothing
        }

        // A beepDuration below 500 gives 0 here, which is raised to a single poll just below.
        int count = beepDuration / POLLING_SLEEP_MAX;
        int leftOverSleep = beepDuration % POLLING_SLEEP_MAX;
        int returnStatus = 0;

        byte statusBit=0;

        byte[] buzz=new byte[2];

        if(count==0)
        {
            count=1;
        }

        // Polling goes on past count for as long as the drawer reads as open.
        for(int i=0; i<count || getDrawerOpened(); i++)
        {

            printerService.writeCashDrawerServiceData(DLEEOTOPEN);
            returnStatus = printerService.readCashDrawerServiceData();

            // Bit 0x04 of the status reply is what this code treats as the drawer being closed.
            statusBit=(byte)(returnStatus & 0x04);

            // Once the bit is seen the drawer is marked closed and polling stops early.
            if(statusBit == 0x04)
            {
                setDrawerOpened(false);
                break;
            }
            else
            {
                // Masking with 0x00 always yields 0, so whenever bit 0x04 is clear the drawer is
                // marked open, the buzzer command is sent and the thread sleeps repeatDelay.
                statusBit = (byte)(returnStatus & 0x00);
                if(statusBit==0x00)
                {
                    setDrawerOpened(true);

                    buzz[0] = 0x1D;
                    buzz[1] = 0x07;

                    printerService.writeCashDrawerServiceData(buzz);

                    try
                    {
                        // A negative repeatDelay sleep is ignored and the next poll follows; an
                        // interrupt ends the wait with the drawer still marked open.
                        Thread.sleep(repeatDelay);
                    }
                    catch(InterruptedException ioex)
                    {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch(Exception ioex) {}
                }
            }
        }
    }
}
