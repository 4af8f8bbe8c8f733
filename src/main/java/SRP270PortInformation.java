/*
 * Holds the connection settings for one port: its name, whether it counts as serial, and the baud
 * rate, stop bits, data bits and parity as javax.comm SerialPort constants. Each string setter
 * converts its text to the stored value, and the getters return the stored values unchanged.
 */
import javax.comm.SerialPort;

/**
 * Instance of this class will store the port information for the whatever type of
 * port is being used.
 */

public class SRP270PortInformation{

    public SRP270PortInformation() {
    }

    /**
     * A name that starts with "LPT" (case-sensitive, so "lpt1" stays serial) marks the port as not
     * serial; no name sets the flag back, so it stays false for this instance. A null name fails
     * on startsWith.
     */
    public void setPortName(String portName) {
        this.portName = portName;
        if(this.portName.startsWith("LPT"))
            this.portIsSerial = false;
    }

    /**
     * The text is parsed as a decimal integer, e.g. "9600" gives 9600; non-numeric text throws
     * NumberFormatException.
     */
    public void setBaudRate(String baudRate) {
        this.baudRate = Integer.parseInt(baudRate);
    }

    /**
     * Text that matches none of the choices leaves the previous value, which starts as STOPBITS_1;
     * setDataBits and setParity follow the same rule, with DATABITS_8 and PARITY_NONE as their
     * starting values.
     */
    public void setStopBits(String stopBits) {
        if (stopBits.compareToIgnoreCase("1")==0)
            this.stopBits=SerialPort.STOPBITS_1;
        else if (stopBits.compareToIgnoreCase("1.5")==0)
            this.stopBits=SerialPort.STOPBITS_1_5;
        else if (stopBits.compareToIgnoreCase("2")==0)
            this.stopBits=SerialPort.STOPBITS_2;
    }

    public void setDataBits(String dataBits) {
        if (dataBits.compareToIgnoreCase("5")== 0)
            this.dataBits=SerialPort.DATABITS_5;
        else if (dataBits.compareToIgnoreCase("6")== 0)
            this.dataBits=SerialPort.DATABITS_6;
        else if (dataBits.compareToIgnoreCase("7")== 0)
            this.dataBits=SerialPort.DATABITS_7;
        else if (dataBits.compareToIgnoreCase("8")== 0)
            this.dataBits=SerialPort.DATABITS_8;
    }

    public void setParity(String parity)
    {
        // Matching ignores case, so "ODD" and "odd" both give PARITY_ODD.
        if(parity.compareToIgnoreCase("odd") == 0)
            this.parity=SerialPort.PARITY_ODD;
        else if(parity.compareToIgnoreCase("even") == 0)
            this.parity=SerialPort.PARITY_EVEN;
        else if(parity.compareToIgnoreCase("none") == 0)
            this.parity=SerialPort.PARITY_NONE;
    }

    public String getPortName() {
        return this.portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }

    public boolean isSerialPort() {
        return portIsSerial;
    }

    // port name description of the device;
    private String portName = "";

    private boolean portIsSerial = true;
    private int baudRate = 0;

    // serial port settings
    private int stopBits   = SerialPort.STOPBITS_1;
    private int dataBits   = SerialPort.DATABITS_8;
    private int parity     = SerialPort.PARITY_NONE;
}
