/*
 * Runs a background printer thread that buffers receipt bytes and either writes them to the port
 * at once or streams them from its run loop. Callers append or prepend bytes with add, then call
 * startPrinting: with true it writes the whole buffer straight away, with false it wakes the
 * waiting thread. The thread scans the shared writeData array byte by byte under this object's
 * lock and copies ordinary bytes into 50-byte chunks for the port. It treats each occurrence of
 * the printer service's special-character sequence as the end of one output, raising
 * OutputCompleteEvent or queueing its ID while events are frozen. cleardata and destroy, also
 * synchronized on this object, cancel the current job or end the thread.
 */
import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

/** <b>SRP270AsyncPrintData.java </b>
 *
 * <br>This Class assists in the Asynchronous Mode functionality of the
 * POSPrinter Class.
 */
public class SRP270AsyncPrintData extends Thread
{
    private int index = 0;
    private SRP270BasePort portObject;//reference to the port object
    private boolean active=true;
    private SRP270POSPrinterService printerService = null;
    
    /**
     * Last output ID handed out; seeded from the service's OutputID and incremented before each
     * OutputCompleteEvent or queued ID, so the first completed output gets the seed plus one.
     */
    int asyncOutputID;
    /**
     * Scan cursors for matching the special-character sequence; only used inside run while the
     * lock is held.
     */
    int matchIndex;
    int matchEnd;
    
    /**
     * Set by run when the bytes at the scan position match the special sequence, and cleared again
     * before the next byte is examined.
     */
    private boolean markerFound = false;
    /**
     * Set by startPrinting(false) and taken by run, so a start asked for while the thread is not
     * yet waiting is not lost.
     */
    private boolean startRequested = false;
    /**
     * Pending print data shared between callers and the thread; every read and replacement happens
     * while holding this object's monitor, and null means no job or a cancelled one.
     */
    private byte[] writeData = null;
    /**
     * Scratch array built by the add methods and then installed as writeData.
     */
    private byte[] newData = null;
    
    /**
     * Count of bytes already placed in transmitData; reaches MAX_BYTES just before a chunk is
     * sent.
     */
    private int noOfBytes=0;
    
    /**
     * Current chunk being filled for the port, allocated fresh whenever noOfBytes is 0.
     */
    byte[] transmitData = null;
    /**
     * Chunk size for streaming: with 120 plain bytes the thread sends 50 when it reaches the 51st,
     * 50 more at the 101st, and the last 20 when the data runs out.
     */
    private static final int MAX_BYTES = 50;
    
    /**  constructor for SRP270AsyncPrintData class
     */
    
    public SRP270AsyncPrintData()
    {
        
    }
    
    /** Constructor for the same
     *
     * @param printerService the reference to the printer class
     * @param portObject the port object to write and read data
     */
    //constructor
    public SRP270AsyncPrintData(SRP270POSPrinterService printerService, SRP270BasePort portObject)
    {
        this.portObject = portObject;// setting the portObject.
        this.printerService = printerService;
        try
        {
            // If the service cannot report OutputID, the counter keeps its default of 0.
            asyncOutputID = printerService.getOutputID();
        }catch(JposException je)
        {
            //Do Nothing
        }
        
    }
    
    /** Run method of the thread
     *
     * This is executed when the thread is started using the start method of the Thread Class
     */
    
    public void run()
    {
        noOfBytes=0;
        
        // Marker sequence that separates one output request from the next in the data stream; read
        // once, so later changes in the service are not seen by this thread.
        byte[] toFind = printerService.getSpecialChars().getBytes();
        
        while(active)
        {
            
            synchronized(this)
            {
                
                try
                {
                    // Blocks until startPrinting(false) or destroy calls notify on this object,
                    // unless a start was asked for before the thread got here.
                    while(active && !startRequested) wait();
                    startRequested = false;
                }catch(InterruptedException iex){}
                
            }
            // destroy sets active to false before notifying, so the thread exits here instead of
            // starting a job.
            if(!active)
            {
                break;
            }
            printerService.setState(JposConst.JPOS_S_IDLE);
            byte dataByte = 0;
            int dataIndex = 0;
            // Each pass handles one byte; the lock is retaken per byte so add, cleardata and
            // startPrinting can run between bytes, and growth of writeData from add is picked up
            // because its length is rechecked every pass.
            while(true)
            {
                synchronized(this)
                {
                    // Bytes still waiting in transmitData are discarded without being written,
                    // which is how a CLEAR error response cancels the job.
                    if(writeData == null)
                    {
                        // the data was cleared, drop the rest of this job
                        transmitData = null;
                        noOfBytes=0;
                        printerService.setState(JposConst.JPOS_S_IDLE);
                        break;
                    }
                    
                    printerService.setState(JposConst.JPOS_S_BUSY);
                    
                    if(dataIndex >= writeData.length)
                    {
                        // end of the data: send what is left in the transmit buffer
                        if(transmitData != null)
                        {
                            printerService.setasyncPrinting(true);
                            // Only the first noOfBytes are sent, e.g. 20 left over after two full
                            // chunks gives a 20-byte write.
                            byte[] lastData = new byte[noOfBytes];
                            System.arraycopy(transmitData, 0, lastData, 0, noOfBytes);
                            
                            try
                            {
                                portObject.write(lastData);
                            }catch(IOException ioe)
                            {
                                // A failed write is reported as an extended error with code 111,
                                // and the thread carries on.
                                ErrorEvent eve = new ErrorEvent(this,JposConst.JPOS_E_EXTENDED,111,JposConst.JPOS_EL_OUTPUT,0);
                                printerService.getEventCallbacks().fireErrorEvent(eve);
                            }
                            
                            transmitData = null;
                            noOfBytes=0;
                        }
                        
                        // Dropping writeData here marks the job done, so the next add starts a
                        // fresh buffer; a start asked for during the job was served by it.
                        writeData = null;
                        startRequested = false;
                        printerService.setasyncPrinting(false);
                        if(printerService.getisParallelPort())
                        {
                            try
                            {
                                // Only parallel ports are flushed; a flush failure is ignored.
                                portObject.flush();
                            }catch(JposException jpost)
                            {
                                //Do Nothing
                            }
                        }
                        printerService.setState(JposConst.JPOS_S_IDLE);
                        try
                        {
                            // The idle status event is sent only when the service asks for it and
                            // events are not frozen.
                            if(printerService.getFlagWhenIdle() && ( !printerService.getFreezeEvents() ))
                            {
                                StatusUpdateEvent sue = new StatusUpdateEvent(this,POSPrinterConst.PTR_SUE_IDLE);
                                printerService.getEventCallbacks().fireStatusUpdateEvent(sue);

                            }
                        }catch(JposException jp){}
                        
                        break;
                    }
                    
                    // Only the first marker byte is compared for each data byte; the full
                    // comparison runs only when that one matches.
                    matchIndex = 0;
                    dataByte = writeData[dataIndex];
                    
                    if(dataByte == toFind[matchIndex])
                    {
                        matchEnd = dataIndex;
                        matchIndex = 0;
                        // Walks forward from the current byte while both the marker and the data
                        // have bytes left, stopping at the first mismatch.
                        while ((matchIndex < toFind.length) && (matchEnd < writeData.length))
                        {
                            if (writeData[matchEnd] != toFind[matchIndex])
                            {
                                markerFound = false;
                                break;
                            }
                            markerFound = true;
                            matchIndex++;
                            matchEnd++;
                        }
                        // Data that ends partway through the marker is no match.
                        markerFound = (matchIndex == toFind.length);
                        if (markerFound)
                        {
                            // On a match the scan index moves to the end of the matched bytes, so
                            // the marker bytes are never copied into transmitData.
                            dataIndex = --matchEnd;
                        }
                    }
                }
                
                try
                {
                    
                    // Paper state is checked only while the cover is closed; with the cover open
                    // neither the error nor the busy state is set here.
                    if((!printerService.getCoverOpen()))
                    {
                        
                        if( (printerService.getRecEmpty()))
                        {
                            
                            printerService.setState(JposConst.JPOS_S_ERROR);
                            // The state becomes ERROR even when events are frozen, but the error
                            // properties and the event are only touched when they are not.
                            if(!printerService.getFreezeEvents())
                            {

                                printerService.setErrorLevel(POSPrinterConst.PTR_EL_RECOVERABLE);
                                printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                                printerService.setErrorString("See ResultCodeExtended");

                                
                                ErrorEvent eve = new ErrorEvent(this,JposConst.JPOS_E_EXTENDED,POSPrinterConst.JPOS_EPTR_REC_EMPTY,JposConst.JPOS_EL_OUTPUT,0);
                                
                                printerService.getEventCallbacks().fireErrorEvent(eve);

                                // The application's response is read after the callback returns;
                                // CLEAR empties writeData so the next pass drops the job, and any
                                // other response lets the thread go on with the next byte.
                                if(eve.getErrorResponse()==JposConst.JPOS_ER_CLEAR)
                                {
                                    cleardata();
                                }

                                // Error properties are reset after the event whatever the response
                                // was.
                                printerService.setErrorLevel(POSPrinterConst.PTR_EL_NONE);
                                printerService.setErrorStation(POSPrinterConst.PTR_S_RECEIPT);
                                printerService.setErrorString("No Errors");
                            }


                        }
                        else
                        {
                            printerService.setState(JposConst.JPOS_S_BUSY);
                        }
                    }
                }
                catch(JposException je)
                {
                    //Do Nothing
                }
                
                // A marker ends one output request: the event is raised as soon as the marker is
                // reached, while bytes before it may still sit in transmitData until the chunk
                // fills or the data ends.
                if(markerFound)
                {
                    markerFound = false;
                    printerService.setState(JposConst.JPOS_S_IDLE);
                
                    try
                    {
                        if(!printerService.getFreezeEvents())
                        {
                            // The ID is advanced the same way whether events are frozen or not, so
                            // IDs stay in sequence.
                            asyncOutputID++;

                            OutputCompleteEvent eve = new OutputCompleteEvent(this,asyncOutputID);
                            printerService.getEventCallbacks().fireOutputCompleteEvent(eve);
                    
                        }
                        else
                        {
                            asyncOutputID++;
                            try
                            {
                            // While frozen the ID is handed to the service to be reported later;
                            // an IndexOutOfBoundsException from that list is ignored.
                            printerService.setOutputIDList(asyncOutputID);
                            }catch(IndexOutOfBoundsException iob)
                            {
                                //do nothing
                            }
                        }                                
                    }
                    catch(JposException jt)
                    {
                        //do nothing
                    }
                }
                else
                {
                    markerFound = false;
                    
                    // The full chunk is sent before the current byte is stored, so each such write
                    // carries exactly MAX_BYTES bytes.
                    if(noOfBytes == MAX_BYTES && transmitData!=null)
                    {
                        printerService.setasyncPrinting(true);
                        
                        try
                        {
                            portObject.write(transmitData);
                        }catch(IOException ioe)
                        {
                            ErrorEvent eve = new ErrorEvent(this,JposConst.JPOS_E_EXTENDED,111,JposConst.JPOS_EL_OUTPUT,0);
                            printerService.getEventCallbacks().fireErrorEvent(eve);
                        }
                        
                        

                        transmitData = null;
                        noOfBytes=0;
                    }
                    printerService.setasyncPrinting(false);
                    
                    if(noOfBytes == 0)
                    {
                        // start a new transmit buffer
                        transmitData = new byte[MAX_BYTES];
                    }
                    
                    if(!markerFound)
                    {
                        transmitData[noOfBytes] = dataByte;
                    }
                    
                    noOfBytes++;
                    
                    
                }
                
                dataIndex++;
            }
            
            printerService.setasyncPrinting(false);
        }//end of while
    }
    
    /**This is to destroy the thread
     *
     */
    
    public synchronized void destroy()
    {
        // The thread sees this only while waiting or after its current job ends, since the inner
        // byte loop does not check active.
        active=false;
        // Wakes the thread if it is blocked in wait so it can observe active being false.
        notify();
    }
    
    /** This is for adding the bytes of data to the array
     *by joining the previous array and the array now added to it.
     *@param data byte array to be printed
     */
    
    public synchronized void add(byte[] data)
    {
        
        // A null data array fails here with NullPointerException before writeData is touched.
        int length;
        length=data.length;
        int size;
        if(writeData != null)
        {
            size = writeData.length + length;
        }
        else
        {
            size = length;
        }
        
        // A new array of the combined length is built each call, e.g. 30 pending bytes plus 20 new
        // ones give a 50-byte array with the old bytes first.
        newData = new byte[size];
        
        if(writeData!=null)
        {
            System.arraycopy(writeData,0,newData,0,writeData.length);
            System.arraycopy(data, 0, newData, writeData.length, length);
        }
        else
        {            
            writeData = new byte[size];
            
            System.arraycopy(data,0,newData,0,length);
        }
        
        // Replacing the reference under the lock lets the running thread see the longer array on
        // its next byte.
        writeData = newData;
        
    }
    
    
    /**Adds the bytes of data in front of the data already in the array.
     *The position is not used.
     *
     * @param startPos
     * @param data
     */
    
    
    public synchronized void add(int startPos,byte[] data)
    {
        
        int length;
        length=data.length;
        int size;
        if(writeData != null)
        {
            size = writeData.length + length;
        }
        else
        {
            size = length;
        }
        
        newData = new byte[size];
        
        if(writeData!=null)
        {
            // The new bytes go first, so 10 new bytes before 30 pending ones leave the new data at
            // indexes 0 to 9.
            System.arraycopy(data, 0, newData, 0, length);
            System.arraycopy(writeData,0,newData,length,writeData.length);
        }
        else
        {
            
            writeData = new byte[size];
            
            System.arraycopy(data,0,newData,0,length);
        }
        
        writeData = newData;
    }
    
    /** This method is to start the printing of the characters
     * If the parameter synchronous is true the data is written to the port at once, else<br>
     * the printing thread is woken up to print it asynchronously
     * @param synchronous flag to indicate whether to print in synchronous or asynchronous mode
     */
    
    public synchronized void startPrinting(boolean synchronous)throws JposException
    {
        // True writes the whole buffer on the caller's thread while holding the lock, so the
        // background thread and add calls wait until the write returns.
        if(synchronous==true)
        {
            if(writeData != null)
            {
                printerService.setState(JposConst.JPOS_S_BUSY);
                
                try
                {
                    portObject.write(writeData);
                }catch(IOException io)
                {
                    // On a write failure the method leaves here, with writeData and the BUSY state
                    // as they were.
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,"Error while writing to the port",io);
                }
                
                if(printerService.getisParallelPort())
                {
                    try
                    {
                        portObject.flush();
                    }catch(JposException jpost)
                    {
                        //Do Nothing
                    }
                }
                
            }
            
            // Also reached when there was nothing to write; after a successful write the buffer is
            // cleared.
            printerService.setState(JposConst.JPOS_S_IDLE);
            
            writeData = null;
        }
        else
        {//asynchronous mode
            
            // BUSY is set before notify so callers see it even before the thread runs; notify only
            // wakes a thread that is waiting, startRequested keeps the start for one that is not
            // yet waiting, and a thread still in a job reads writeData afresh on each byte.
            printerService.setState(JposConst.JPOS_S_BUSY);
            startRequested = true;
            notify();
            
        } // end of else
        
    }           //end of start printing
    
    /**In case of Dont Retry on Result Code Extended Being 203<br>
     *Clears the Array Elements
     */
    public void cleardata()
    {
        synchronized(this)
        {
            // Only the buffer reference is dropped; bytes already in transmitData are discarded by
            // the thread when it next sees null.
            writeData = null;
        }
    }
    
    /** Method to read port for the data
     *@exception IOException if the port read operation throws an Exception
     */
    public int readData()  throws IOException
    {
        try
        {
            return portObject.read();
        }catch(IOException ioex)
        {
            // The port's IOException reaches the caller unchanged.
            throw ioex;
        }
    }
}
