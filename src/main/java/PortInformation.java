/**
 * This class is used to store the information that is passed in the
 * <port> tag within the JCL file. It also holds default values for those
 * properties NOT specified in the file.
 */

public class PortInformation {

	/**
	 * A name beginning with "LPT", matched case-sensitively, marks the port as not serial. Nothing
	 * sets the flag back, so a later non-LPT name leaves it false.
	 */
	public void setPortName(String name) {
		portName=name;
		if ( portName.startsWith("LPT") )
		   portIsSerial=false;
	}

	/**
	 * The string must be a decimal integer, or parseInt throws
	 * NumberFormatException; for example, "9600" stores 9600.
	 */
	public void setBaudRate(String rate) {
		baudRate=Integer.parseInt(rate);
	}

	/**
	 * Matching ignores case, and unrecognized text keeps the previous value. "1.5" is stored as
	 * the code 3 because the field is an int.
	 */
	public void setStopBits(String bit) {
		if (bit.compareToIgnoreCase("1")==0)
			stopBits=1;
		else if (bit.compareToIgnoreCase("1.5")==0)
			stopBits=3;
		else if (bit.compareToIgnoreCase("2")==0)
			stopBits=2;
	}

	public void setDataBits(String bit) {
		if (bit.compareToIgnoreCase("5")==0)
			dataBits=5;
		else if (bit.compareToIgnoreCase("6")==0)
			dataBits=6;
		else if (bit.compareToIgnoreCase("7")==0)
			dataBits=7;
		else if (bit.compareToIgnoreCase("8")==0)
			dataBits=8;
	}

	/**
	 * "odd" stores 1, "even" 2 and "none" 0; anything else leaves the default 0 or an earlier
	 * value.
	 */
	public void setParity(String pary) {
		if (pary.compareToIgnoreCase("odd")==0)
			parity=1;
		else if (pary.compareToIgnoreCase("even")==0)
			parity=2;
		else if (pary.compareToIgnoreCase("none")==0)
			parity=0;
	}

	public String getPortName() {
		return portName;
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

	// Data Members....
	private String portName = "";

	// This property is initialized to true, the default value. Ports whose
	// name starts with LPT are not serial.
	private boolean portIsSerial=true;

    /* The Protocol parameters to be used by the Port, with their
	   * default values.
	   */

	private int baudRate = 0;
	private int stopBits = 1;
	private int dataBits = 8;
	private int parity = 0;

}
