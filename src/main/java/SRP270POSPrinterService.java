/*
 * The POSPrinter service of the SRP270 receipt printer, built from its JCL entry. open reads the
 * port properties of the entry and creates the port the settings imply (SRP270ParallelPort for a
 * name starting with "LPT", SRPIOPort for portType USB, else SRPSerialPort) together with the
 * SRP270AsyncPrintData thread that writes to it; claim opens the port connection and release (in
 * DeviceService) closes it. Only the receipt station exists: printNormal, cutPaper and printBitmap
 * write at once, or with AsyncMode queue their bytes and the special-chars delimiter so the thread
 * fires an OutputCompleteEvent carrying the OutputID they set. The cash drawer service writes its
 * commands and reads its status through the same port.
 */
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService16;

public class SRP270POSPrinterService extends DeviceService implements POSPrinterService16
{
    /**
     * JCL entry the port properties and descriptions are read from at each open.
     */
    private JposEntry entry;

    /**
     * Read by print on each call; it decides between writing at once and queueing with an
     * OutputID.
     */
    private boolean asyncMode = false;
    /**
     * Set and read through getasyncPrinting and setasyncPrinting by the ports and the print
     * thread; nothing else in this class reads it.
     */
    private boolean asyncPrinting = false;
    private boolean isParallelPort = false;
    /**
     * Together with recEmpty, this holds whatever the ports last stored through setCoverOpen and
     * setRecEmpty, and the getters report it unchanged.
     */
    private boolean coverOpen = false;
    private boolean recEmpty = false;
    private boolean recNearEnd = false;
    private boolean flagWhenIdle = false;
    private boolean recLetterQuality = false;
    private int characterSet = POSPrinterConst.PTR_CS_ASCII;
    private int errorLevel = POSPrinterConst.PTR_EL_NONE;
    private int errorStation = POSPrinterConst.PTR_S_RECEIPT;
    private String errorString = "";
    private int mapMode = POSPrinterConst.PTR_MM_DOTS;
    /**
     * Starts at 0 and is incremented only by asynchronous print calls, so the first async job of a
     * session gets 1.
     */
    private int outputID = 0;
    /**
     * Defaults for the receipt line in dots, matching MapMode PTR_MM_DOTS; the setters store any
     * value without checking it.
     */
    private int recLineChars = 42;
    private int recLineHeight = 24;
    private int recLineSpacing = 30;
    private int rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
    private int powerNotify = JposConst.JPOS_PN_DISABLED;
    private int cartridgeNotify = POSPrinterConst.PTR_CN_DISABLED;
    private int recCurrentCartridge = POSPrinterConst.PTR_COLOR_PRIMARY;

    public SRP270POSPrinterService(JposEntry entry)
    {
        this.entry = entry;
    }

    /**
     * A property of the entry, or the given default when the entry does not hold it.
     */
    private String prop(String name, String defaultValue)
    {
        // Every value of the entry is turned into a String, so a numeric property such as baudRate
        // reaches the port constructor as text.
        Object value = entry.getPropertyValue(name);
        return value == null ? defaultValue : value.toString();
    }

    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException
    {
        // DeviceService.open runs first, and only then are the descriptions and the port set up;
        // an exception from it stops the open before any port or thread is created.
        super.open(logicalName, eventCallbacks);
        setDeviceServiceDescription(prop("serviceClass", ""));
        setPhysicalDeviceDescription(prop("productDescription", ""));
        setPhysicalDeviceName(prop("productName", ""));

        String portName = prop("portName", "");
        PortInformation portInfo = new PortInformation();
        portInfo.setPortName(portName);
        SRP270BasePort port;
        // A name that PortInformation does not treat as serial gets the parallel port, so portType
        // and the serial settings are read only for serial names.
        if (!portInfo.isSerialPort())
            port = new SRP270ParallelPort(this, portName);
        else if (prop("portType", "").equalsIgnoreCase("USB"))
            port = new SRPIOPort(this, portName);
        else
            port = new SRPSerialPort(this, portName, prop("baudRate", "0"), prop("stopBits", "1"),
                prop("dataBits", "8"), prop("parity", "none"));
        SRP270AsyncPrintData printData = new SRP270AsyncPrintData(this, port);
        // The print thread is started here at open, before claim opens the connection, and lives
        // until close destroys it; a second open without close would start another one.
        printData.start();
        setBasePort(port);
        setAsyncPrintData(printData);
    }

    /**
     * Claims the device and opens the port connection; a connection that fails leaves it
     * unclaimed.
     */
    public void claim(int timeout) throws JposException
    {
        // The base claim is done first; if the connection then fails, the claimed flag is reset so
        // a later claim can try again instead of reporting the device as already claimed.
        super.claim(timeout);
        try
        {
            getBasePort().openConnection(timeout);
        }
        catch(JposException e)
        {
            setClaimed(false);
            throw e;
        }
    }

    /**
     * Closes as DeviceService does, then ends the print thread that open started.
     */
    public void close() throws JposException
    {
        // The base close runs before the thread is destroyed, so the thread is still present while
        // DeviceService shuts the session down.
        super.close();
        getAsyncPrintData().destroy();
    }

    /**
     * The checks run in a fixed order, so the first unmet condition decides the error code: a
     * closed service gives JPOS_E_ILLEGAL, an unclaimed one JPOS_E_NOTCLAIMED, a disabled one
     * JPOS_E_DISABLED, and any station other than the receipt JPOS_E_ILLEGAL.
     */
    private void checkEnabled(int station) throws JposException
    {
        if (getState() == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Service is not opened");
        if (!getClaimed())
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device Not Claimed");
        if (!getDeviceEnabled())
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device Not Enabled");
        if (station != POSPrinterConst.PTR_S_RECEIPT)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Station not present: " + station);
    }

    /**
     * Builds the exception without throwing it, so the callers write "throw illegal(...)".
     */
    private JposException illegal(String what)
    {
        return new JposException(JposConst.JPOS_E_ILLEGAL, what + " is not supported");
    }

    /**
     * Writes the bytes at once, or with AsyncMode queues them with the delimiter that makes the
     * print thread fire the OutputCompleteEvent of the OutputID set here.
     */
    private void print(byte[] data) throws JposException
    {
        SRP270AsyncPrintData printData = getAsyncPrintData();
        // The synchronous path leaves outputID unchanged and adds no delimiter, so no
        // OutputCompleteEvent is tied to it.
        if (!asyncMode)
        {
            printData.add(data);
            printData.startPrinting(true);
            return;
        }
        // Locking printData makes the increment and both adds one unit for any other code that
        // locks printData, so two async calls get IDs n and n+1 and their delimiters are queued in
        // the same order.
        synchronized (printData)
        {
            // The ID is raised before queueing, so getOutputID read just after the call returns
            // this job's ID.
            outputID++;
            printData.add(data);
            // The special-chars delimiter follows the job's bytes and marks where its
            // OutputCompleteEvent belongs.
            printData.add(getSpecialChars().getBytes());
            printData.startPrinting(false);
        }
    }

    public void printNormal(int station, String data) throws JposException
    {
        checkEnabled(station);
        // The text is encoded with the platform's default charset; no character set conversion is
        // done for CharacterSet.
        print(data.getBytes());
    }

    public void printImmediate(int station, String data) throws JposException
    {
        checkEnabled(station);
        try
        {
            // Writes to the port directly, bypassing the print thread, so these bytes can go out
            // ahead of anything still queued in AsyncMode.
            getBasePort().write(data.getBytes());
        }
        catch(IOException e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Error while writing to the port", e);
        }
    }

    /**
     * GS V 0 for a full cut, GS V 1 for any smaller percentage.
     */
    public void cutPaper(int percentage) throws JposException
    {
        checkEnabled(POSPrinterConst.PTR_S_RECEIPT);
        // PTR_CP_FULLCUT is 100, so 100 or more sends 1D 56 00 and anything below, for example 50,
        // sends 1D 56 01.
        byte[] cut = {0x1D, 'V', (byte) (percentage >= POSPrinterConst.PTR_CP_FULLCUT ? 0 : 1)};
        // Goes through print, so in AsyncMode a cut is queued and gets its own OutputID like
        // printed text.
        print(cut);
    }

    /**
     * Sends a 1-bpp BMP as the raster image GS v 0 in the bitmap resolution that directIO 110
     * chose, aligned with ESC a as directIO 111 does, then sets the alignment back to the left.
     */
    public void printBitmap(int station, String fileName, int width, int alignment) throws JposException
    {
        checkEnabled(station);
        SRP270BitmapInfo bitmap = new SRP270BitmapInfo();
        // The BMP is parsed by SRP270BitmapInfo; the width argument of this method plays no part
        // in the data built below.
        bitmap.setFile(fileName);
        int widthInBytes = bitmap.getWidthInBytes();
        int height = bitmap.getHeightInPixels();
        // 11 header bytes, the raster, and 3 bytes for the trailing ESC a; for a 16 x 2 image that
        // is 11 + 2 * 2 + 3 = 18 bytes.
        byte[] data = new byte[11 + widthInBytes * height + 3];
        byte[] image = new byte[widthInBytes * height];
        bitmap.getImageData(image);
        // PTR_BM_RIGHT maps to 2 and PTR_BM_CENTER to 1; every other value, PTR_BM_LEFT included,
        // maps to 0.
        byte[] header = {0x1B, 'a', (byte) (alignment == POSPrinterConst.PTR_BM_RIGHT ? 2
            : alignment == POSPrinterConst.PTR_BM_CENTER ? 1 : 0),
            0x1D, 'v', '0', (byte) getBitmapResolution(), (byte) widthInBytes, (byte) (widthInBytes >> 8),
            (byte) height, (byte) (height >> 8)};
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(image, 0, data, header.length, image.length);
        // Only ESC and 'a' are set here; the last byte keeps the 0 of the new array, so the job
        // ends with ESC a 0 and the alignment returns to the left.
        data[data.length - 3] = 0x1B;
        data[data.length - 2] = 'a';
        // Queued like text, so in AsyncMode the whole image is one job with one OutputID.
        print(data);
    }

    public void clearOutput() throws JposException
    {
        checkEnabled(POSPrinterConst.PTR_S_RECEIPT);
        // Runs only after the same open, claim, enable and station checks as the print methods.
        getAsyncPrintData().cleardata();
    }

    /**
     * Used by SRP270CashDrawerService: writes its command through the printer's port.
     */
    public void writeCashDrawerServiceData(byte[] data) throws JposException
    {
        // Unlike the printer's own methods, this makes no state or claim check; the cash drawer
        // service is responsible for its own checks.
        try
        {
            // Writes to the port directly rather than through the print thread, so a drawer
            // command does not wait behind queued async print data.
            getBasePort().write(data);
        }
        catch(IOException e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Error while writing to the port", e);
        }
    }

    /**
     * Used by SRP270CashDrawerService: reads one status value back through the printer's port.
     */
    public int readCashDrawerServiceData() throws JposException
    {
        try
        {
            // Returns whatever single int the port's read delivers; an IOException becomes
            // JPOS_E_FAILURE.
            return getBasePort().read();
        }
        catch(IOException e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Error in reading", e);
        }
    }

    // Properties used by the ports and the print thread

    public boolean getasyncPrinting() { return asyncPrinting; }
    /**
     * These setters are for the ports and the print thread; they change what the JavaPOS getters
     * below report without firing any event.
     */
    public void setasyncPrinting(boolean asyncPrinting) { this.asyncPrinting = asyncPrinting; }
    public boolean getisParallelPort() { return isParallelPort; }
    public void setisParallelPort(boolean isParallelPort) { this.isParallelPort = isParallelPort; }
    public void setCoverOpen(boolean coverOpen) { this.coverOpen = coverOpen; }
    public void setRecEmpty(boolean recEmpty) { this.recEmpty = recEmpty; }
    public void setErrorLevel(int errorLevel) { this.errorLevel = errorLevel; }
    public void setErrorStation(int errorStation) { this.errorStation = errorStation; }
    public void setErrorString(String errorString) { this.errorString = errorString; }

    // POSPrinter properties of the receipt station

    public boolean getAsyncMode() throws JposException { return asyncMode; }
    /**
     * Takes effect on the next print call; jobs already queued keep the mode they were sent with.
     */
    public void setAsyncMode(boolean asyncMode) throws JposException { this.asyncMode = asyncMode; }
    public int getCharacterSet() throws JposException { return characterSet; }
    public void setCharacterSet(int characterSet) throws JposException { this.characterSet = characterSet; }
    public String getCharacterSetList() throws JposException { return "998"; }
    public boolean getCoverOpen() throws JposException { return coverOpen; }
    public int getErrorLevel() throws JposException { return errorLevel; }
    public int getErrorStation() throws JposException { return errorStation; }
    public String getErrorString() throws JposException { return errorString; }
    public boolean getFlagWhenIdle() throws JposException { return flagWhenIdle; }
    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException { this.flagWhenIdle = flagWhenIdle; }
    public String getFontTypefaceList() throws JposException { return ""; }
    public int getMapMode() throws JposException { return mapMode; }
    public void setMapMode(int mapMode) throws JposException { this.mapMode = mapMode; }
    /**
     * After synchronous jobs this still returns the ID of the last asynchronous one.
     */
    public int getOutputID() throws JposException { return outputID; }
    public String getRecBarCodeRotationList() throws JposException { return ""; }
    public boolean getRecEmpty() throws JposException { return recEmpty; }
    public boolean getRecLetterQuality() throws JposException { return recLetterQuality; }
    public void setRecLetterQuality(boolean quality) throws JposException { recLetterQuality = quality; }
    public int getRecLineChars() throws JposException { return recLineChars; }
    public void setRecLineChars(int recLineChars) throws JposException { this.recLineChars = recLineChars; }
    /**
     * The only line width listed is the default of recLineChars.
     */
    public String getRecLineCharsList() throws JposException { return "42"; }
    public int getRecLineHeight() throws JposException { return recLineHeight; }
    public void setRecLineHeight(int recLineHeight) throws JposException { this.recLineHeight = recLineHeight; }
    public int getRecLineSpacing() throws JposException { return recLineSpacing; }
    public void setRecLineSpacing(int recLineSpacing) throws JposException { this.recLineSpacing = recLineSpacing; }
    public int getRecLinesToPaperCut() throws JposException { return 4; }
    public int getRecLineWidth() throws JposException { return 512; }
    public boolean getRecNearEnd() throws JposException { return recNearEnd; }
    public int getRecSidewaysMaxChars() throws JposException { return 0; }
    public int getRecSidewaysMaxLines() throws JposException { return 0; }
    public int getRotateSpecial() throws JposException { return rotateSpecial; }
    public void setRotateSpecial(int rotateSpecial) throws JposException { this.rotateSpecial = rotateSpecial; }
    /**
     * Power reporting is PTR_PR_NONE, so the PowerNotify value is stored but changes nothing, and
     * PowerState always reads as unknown.
     */
    public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_NONE; }
    public int getPowerNotify() throws JposException { return powerNotify; }
    public void setPowerNotify(int powerNotify) throws JposException { this.powerNotify = powerNotify; }
    public int getPowerState() throws JposException { return JposConst.JPOS_PS_UNKNOWN; }
    public int getCartridgeNotify() throws JposException { return cartridgeNotify; }
    public void setCartridgeNotify(int cartridgeNotify) throws JposException { this.cartridgeNotify = cartridgeNotify; }
    public int getRecCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getRecCurrentCartridge() throws JposException { return recCurrentCartridge; }
    public void setRecCurrentCartridge(int cartridge) throws JposException { recCurrentCartridge = cartridge; }
    public int getSlpPrintSide() throws JposException { return POSPrinterConst.PTR_PS_UNKNOWN; }

    // Capabilities: a receipt station with paper cut, bitmaps, cover and paper sensors

    public int getCapCharacterSet() throws JposException { return POSPrinterConst.PTR_CCS_ASCII; }
    /**
     * The true capabilities match the receipt features implemented here: the cover and paper-empty
     * sensors reported through setCoverOpen and setRecEmpty, cutPaper and printBitmap.
     */
    public boolean getCapCoverSensor() throws JposException { return true; }
    public boolean getCapRecPresent() throws JposException { return true; }
    public boolean getCapRecPapercut() throws JposException { return true; }
    public boolean getCapRecBitmap() throws JposException { return true; }
    public boolean getCapRecEmptySensor() throws JposException { return true; }
    public boolean getCapRecNearEndSensor() throws JposException { return false; }
    public boolean getCapConcurrentJrnRec() throws JposException { return false; }
    public boolean getCapConcurrentJrnSlp() throws JposException { return false; }
    public boolean getCapConcurrentRecSlp() throws JposException { return false; }
    public boolean getCapJrn2Color() throws JposException { return false; }
    public boolean getCapJrnBold() throws JposException { return false; }
    public boolean getCapJrnDhigh() throws JposException { return false; }
    public boolean getCapJrnDwide() throws JposException { return false; }
    public boolean getCapJrnDwideDhigh() throws JposException { return false; }
    public boolean getCapJrnEmptySensor() throws JposException { return false; }
    public boolean getCapJrnItalic() throws JposException { return false; }
    public boolean getCapJrnNearEndSensor() throws JposException { return false; }
    public boolean getCapJrnPresent() throws JposException { return false; }
    public boolean getCapJrnUnderline() throws JposException { return false; }
    public boolean getCapRec2Color() throws JposException { return false; }
    public boolean getCapRecBarCode() throws JposException { return false; }
    public boolean getCapRecBold() throws JposException { return false; }
    public boolean getCapRecDhigh() throws JposException { return false; }
    public boolean getCapRecDwide() throws JposException { return false; }
    public boolean getCapRecDwideDhigh() throws JposException { return false; }
    public boolean getCapRecItalic() throws JposException { return false; }
    public boolean getCapRecLeft90() throws JposException { return false; }
    public boolean getCapRecRight90() throws JposException { return false; }
    public boolean getCapRecRotate180() throws JposException { return false; }
    public boolean getCapRecStamp() throws JposException { return false; }
    public boolean getCapRecUnderline() throws JposException { return false; }
    public boolean getCapSlp2Color() throws JposException { return false; }
    public boolean getCapSlpBarCode() throws JposException { return false; }
    public boolean getCapSlpBitmap() throws JposException { return false; }
    public boolean getCapSlpBold() throws JposException { return false; }
    public boolean getCapSlpDhigh() throws JposException { return false; }
    public boolean getCapSlpDwide() throws JposException { return false; }
    public boolean getCapSlpDwideDhigh() throws JposException { return false; }
    public boolean getCapSlpEmptySensor() throws JposException { return false; }
    public boolean getCapSlpFullslip() throws JposException { return false; }
    public boolean getCapSlpItalic() throws JposException { return false; }
    public boolean getCapSlpLeft90() throws JposException { return false; }
    public boolean getCapSlpNearEndSensor() throws JposException { return false; }
    public boolean getCapSlpPresent() throws JposException { return false; }
    public boolean getCapSlpRight90() throws JposException { return false; }
    public boolean getCapSlpRotate180() throws JposException { return false; }
    public boolean getCapSlpUnderline() throws JposException { return false; }
    public boolean getCapTransaction() throws JposException { return false; }
    public int getCapJrnCartridgeSensor() throws JposException { return 0; }
    public int getCapJrnColor() throws JposException { return 0; }
    public int getCapRecCartridgeSensor() throws JposException { return 0; }
    public int getCapRecColor() throws JposException { return POSPrinterConst.PTR_COLOR_PRIMARY; }
    public int getCapRecMarkFeed() throws JposException { return 0; }
    public boolean getCapSlpBothSidesPrint() throws JposException { return false; }
    public int getCapSlpCartridgeSensor() throws JposException { return 0; }
    public int getCapSlpColor() throws JposException { return 0; }

    // The journal and slip stations are not present

    public boolean getJrnEmpty() throws JposException { return false; }
    public boolean getJrnLetterQuality() throws JposException { return false; }
    public void setJrnLetterQuality(boolean quality) throws JposException { throw illegal("Journal"); }
    public int getJrnLineChars() throws JposException { return 0; }
    public void setJrnLineChars(int chars) throws JposException { throw illegal("Journal"); }
    public String getJrnLineCharsList() throws JposException { return ""; }
    public int getJrnLineHeight() throws JposException { return 0; }
    public void setJrnLineHeight(int height) throws JposException { throw illegal("Journal"); }
    public int getJrnLineSpacing() throws JposException { return 0; }
    public void setJrnLineSpacing(int spacing) throws JposException { throw illegal("Journal"); }
    public int getJrnLineWidth() throws JposException { return 0; }
    public boolean getJrnNearEnd() throws JposException { return false; }
    public int getJrnCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getJrnCurrentCartridge() throws JposException { return 0; }
    public void setJrnCurrentCartridge(int cartridge) throws JposException { throw illegal("Journal"); }
    public String getSlpBarCodeRotationList() throws JposException { return ""; }
    public boolean getSlpEmpty() throws JposException { return false; }
    public boolean getSlpLetterQuality() throws JposException { return false; }
    public void setSlpLetterQuality(boolean quality) throws JposException { throw illegal("Slip"); }
    public int getSlpLineChars() throws JposException { return 0; }
    public void setSlpLineChars(int chars) throws JposException { throw illegal("Slip"); }
    public String getSlpLineCharsList() throws JposException { return ""; }
    public int getSlpLineHeight() throws JposException { return 0; }
    public void setSlpLineHeight(int height) throws JposException { throw illegal("Slip"); }
    public int getSlpLinesNearEndToEnd() throws JposException { return 0; }
    public int getSlpLineSpacing() throws JposException { return 0; }
    public void setSlpLineSpacing(int spacing) throws JposException { throw illegal("Slip"); }
    public int getSlpLineWidth() throws JposException { return 0; }
    public int getSlpMaxLines() throws JposException { return 0; }
    public boolean getSlpNearEnd() throws JposException { return false; }
    public int getSlpSidewaysMaxChars() throws JposException { return 0; }
    public int getSlpSidewaysMaxLines() throws JposException { return 0; }
    public int getSlpCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getSlpCurrentCartridge() throws JposException { return 0; }
    public void setSlpCurrentCartridge(int cartridge) throws JposException { throw illegal("Slip"); }

    // Methods the printer lacks

    public void beginInsertion(int timeout) throws JposException { throw illegal("beginInsertion"); }
    public void beginRemoval(int timeout) throws JposException { throw illegal("beginRemoval"); }
    public void endInsertion() throws JposException { throw illegal("endInsertion"); }
    public void endRemoval() throws JposException { throw illegal("endRemoval"); }
    public void printBarCode(int station, String data, int symbology, int height, int width, int alignment,
        int textPosition) throws JposException { throw illegal("printBarCode"); }
    public void printTwoNormal(int stations, String data1, String data2) throws JposException { throw illegal("printTwoNormal"); }
    public void rotatePrint(int station, int rotation) throws JposException { throw illegal("rotatePrint"); }
    public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment)
        throws JposException { throw illegal("setBitmap"); }
    public void setLogo(int location, String data) throws JposException { throw illegal("setLogo"); }
    public void transactionPrint(int station, int control) throws JposException { throw illegal("transactionPrint"); }
    public void validateData(int station, String data) throws JposException { throw illegal("validateData"); }
    public void changePrintSide(int side) throws JposException { throw illegal("changePrintSide"); }
    public void markFeed(int type) throws JposException { throw illegal("markFeed"); }
}
