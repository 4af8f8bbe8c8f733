/*
 * Defines the port operations the printer code calls: opening and closing by port number, writing
 * a byte, a byte array or a string, flushing, and reading one value. Every method here does
 * nothing, so an instance of this class itself accepts writes without sending anything and never
 * throws; only overriding classes talk to a device. SRP270AsyncPrintData holds a reference of this
 * type and calls write(byte[]), flush and read through it.
 */
import java.io.IOException;

import jpos.JposException;

/** <b>SRP270BasePort Class.java</b>
 *
 * This class forms the Base class for the extended port classes.<br>
 * It conatains empty methods which are then inherited by the subclasses<br>
 * and implemented accordingly by the Subclasses.
 */
class SRP270BasePort
{
    /** Empty method to be used by subclasses<br>
     * This method opens the port as specified in the Registry<br>
     * Or if there is some wrong value in the JPOS.xml file
     * the base class method will be invoked*/
    public void openConnection(int portNo) throws JposException
    {
       
    }

    /** Empty method to be used by subclasses<br>
     * This method shall close the port of the command is sent to disconnect
     *<br>or the device has been reset.*/
    public void closeConnection() throws JposException
    {
        
    }
    
    
    /**Empty method to be used by subclasses.<br>
     * Inherited and overriden for all the Port Classes.
     *@param data byte write to port.
     */
    public void write(byte data) throws IOException
    {
        
    }
    
    /**Empty method to be used by subclasses.<br>
     * Inherited and overriden for all the Port Classes.
     *@param data array of bytes to be written to port.
     */
    
    public void write(byte[] data) throws IOException
    {
        
    }
    //writes Complete String to Port
    /**Empty method to be used by subclasses.<br>
     * Inherited and overriden for all the Port Classes.
     *
     * Writes Complete data String to Port in case of Synchronous Printing<br>
     * And Writes  to Port as it is formed in case of Asynchronous Printing.</br>
     *@param data data String to write
     */
    public void write(String data) throws IOException
    {
        
    }
    
    /** Empty method to be used by subclasses.<br>
     *
     * Inherited and overriden for all the Port Classes. <br>
     * This method flushes the output stream associated with the Port Classes.<br>
     *Only used in Case of the Parallel Port.
     */
    public void flush() throws JposException
    {
        
    }
    /**Method to read from the port
     *
     */
    public  int read() throws IOException
    {
        // With no override the read value is always 0, and SRP270AsyncPrintData.readData hands
        // that 0 on unchanged.
        return 0;
    }
    
    
    
}
