/*
 * Reads the headers of a one-bit-per-pixel BMP file and turns its pixel rows into the byte layout
 * sent to the printer. setFile must be called first: it checks the 'BM' signature, decodes the
 * little-endian header fields with the static construct helpers and records the file name.
 * getImageData and getJustTheImageData then reopen and read the whole file, invert every bit of
 * each row and write the rows top row first into a caller-supplied array. I/O and format problems
 * are reported as a JposException.
 */
import java.io.FileInputStream;

import jpos.JposConst;
import jpos.JposException;

/** <b>SRP270BitmapInfo Class</b>
 *
 * This is a class which is used to get the dimensions of the Bitmaps
 */

public class SRP270BitmapInfo
{
    /** Method to get int from array
     *@param b Byte array from which the int is to be constructed
     *@param index inteter index
     *@return the integer value
     */
    
    public static int constructInt( byte b[], int index )
    {
        // Assembles four bytes stored least significant first into an int, e.g. bytes
        // 0x36,0x00,0x00,0x00 give 54; a top byte of 0x80 or more yields a negative value.
        return (((b[index+3]&0xff)<<8 | (b[index+2]&0xff))<<8 | (b[index+1]&0xff))<<8 | (b[index+0]&0xff);
    }
    
     /**
      * Like constructInt over three bytes, but the top byte is fixed at 0xFF, so bytes
      * 0x01,0x02,0x03 give 0xFF030201, which is always negative as an int.
      */
     public static int constructInt3(byte b[], int index )
     {
        return (((255<<8 | (b[index+2]&0xff))<<8 | (b[index+1]&0xff))<<8 | (b[index+0]&0xff));
     }
     
     /** constructs a long value and returns
      *@param b the byte array to be constructed the value to
      *@param index the index number of the array.
      */
    
    public static long constructLong( byte b[], int index )
    {
        // Eight bytes, least significant first, form the long; the highest byte is shifted in
        // first and ends up in the top position.
        long l = ((long)(b[index+7]&0xff));
        l = l<<8 | ((long)(b[index+6]&0xff));
        l = l<<8 | ((long)(b[index+5]&0xff));
        l = l<<8 | ((long)(b[index+4]&0xff));
        l = l<<8 | ((long)(b[index+3]&0xff));
        l = l<<8 | ((long)(b[index+2]&0xff));
        l = l<<8 | ((long)(b[index+1]&0xff));
        l = l<<8 | ((long)(b[index+0]&0xff));
        
        
        return l;
    }
    
    /**Constructs the double value and returns
     *
     *@param b byte array to hold the data
     *@param index index of the array
     *@return double value.
     */
    
    public static double constructDouble( byte b[], int index )
    {
        // Reinterprets those eight bytes as an IEEE 754 double bit pattern.
        return Double.longBitsToDouble( constructLong( b, index ) );
    }
    
    public static short constructShort( byte b[], int index )
    {
        // Two bytes, low byte first; values from 0x8000 come out negative and stay negative when
        // stored into the int fields.
        return (short)((b[index+1]&0xff)<<8 | (b[index+0]&0xff));
    }
    
    // properties
    
    /** Returns The width of the Bitmap in Pixels
     *@return width in pixels for the bitmap.
     */

    public int getWidthInPixels() { return nwidth; }
    
    /** Returns height of the bitmap
     *
     * In pixels for the bitmap
     */
    
    public int getHeightInPixels() { return nheight; }
    /** Returns the Bitmap Count
     * no of bits per pixel for the Bitmap
     */
    public int getBitCount() { return nbitcount; }
    /** Returns size of the Bitmap
     *@return size of the image for the bitmap
     */
    
    public int getImageSize() { return nsizeimage; }
    /** Returns the size of the file of the bitmap
     *
     */
    public int getFileSize() { return nsize; }
    /** Returns the offset of the Bitmap Image
     *
     */
    
    public int getImageOffset() { return nOffset; }
    
    /** Returns the Width of the bitmap in Bytes
     *@return width of the bitmap in bytes
     */
    public short getWidthInBytes()
    {
        // A partial byte counts as a whole one: a width of 203 pixels gives 26; before setFile
        // succeeds the result is 0.
        if ( fileSet )
            return (short)((nwidth + BITS_PER_BYTE - 1) / BITS_PER_BYTE);
        
        return 0;
    }
    
    // methods
    /** gets the data from the Bitmap same as in file
     *@param data the data array to be sent to the printer
     *@exception JposException if there is any problem during the process of printing
     */
    
    public void getImageData( byte data[] ) throws JposException
    {
        FileInputStream f = null;
        byte[] fileData = null;
        
        try
        {
            // This JposException is caught just below and rethrown with the same code.
            if ( !fileSet )
                throw new JposException( JposConst.JPOS_E_NOEXIST );
            
            f = new FileInputStream( bmpFileName );
            // The buffer is sized from the file-size header field, and a single read call fills
            // it.
            fileData = new byte[ nsize ];
            f.read( fileData );
            
            f.close();
        }
        catch( Exception e )
        {
            try { if ( f != null ) f.close(); } catch( Exception ce ) { }
            throw new JposException( JposConst.JPOS_E_NOEXIST );
        }
        
        // Row stride comes from the header's image-size field: a 203-pixel row is padded to 28
        // bytes, so an image size of 28 times the height gives 28; a height of 0 makes this
        // division throw ArithmeticException.
        int bytesPerLine = nsizeimage/nheight;
        int offset = getImageOffset();
        
        int justTheImageWidth = getWidthInBytes();
        
        byte[] bmpDataLine = new byte[ bytesPerLine ];
        
        // BMP rows are stored bottom row first, so file row h lands at row nheight-h-1 of data;
        // only the first getWidthInBytes bytes of each row are kept, so data must hold at least
        // nheight times that width.
        for( int h=0; h<nheight; h++ )
        {
            // a. get data for one line from image byte array in file
            
            System.arraycopy( fileData, offset, bmpDataLine, 0, bytesPerLine );
            
            // Inverts every bit of the row, padding included.
            for( int i=0; i<bmpDataLine.length; i++ )
            {
                // flip 0/1 bits
                
                bmpDataLine[i] = (byte)(bmpDataLine[i]^0xff);
            }
            // The bits past the width in a partial last byte stay blank.
            if ( nwidth % BITS_PER_BYTE != 0 )
                bmpDataLine[ justTheImageWidth - 1 ] &= (byte)( 0xff << ( BITS_PER_BYTE - nwidth % BITS_PER_BYTE ) );
            
            // 270 specific
            
            System.arraycopy( bmpDataLine, 0, data, ((nheight - h - 1)*justTheImageWidth), justTheImageWidth );
            
            offset += bytesPerLine;
        }
    }
    
    /** Gets the image from the Bitmap file <br>
     *
     * setting the padding bytes to zero if any
     *@param data the data array for sending the data
     */
    
    public void getJustTheImageData( byte data[] ) throws JposException
    {
        FileInputStream f = null;
        byte[] fileImage = null;
        
        try
        {
            if ( !fileSet )
                throw new JposException( JposConst.JPOS_E_NOEXIST );
            
            f = new FileInputStream( bmpFileName );
            fileImage = new byte[ nsize ];
            f.read( fileImage );
            
            f.close();
        }
        catch( Exception e )
        {
            try { if ( f != null ) f.close(); } catch( Exception ce ) { }
            throw new JposException( JposConst.JPOS_E_NOEXIST );
        }
        
        int bytesPerLine = nsizeimage/nheight;
        int offset = getImageOffset();
        
        int justTheImageWidth = getWidthInBytes();
        
        byte[] imageDataLine = new byte[ bytesPerLine ];
        
        // Bytes at the end of each stored row beyond the pixel bytes; 28 stored bytes for a
        // 25-byte width gives 3.
        int paddingSize = bytesPerLine - justTheImageWidth;
        int ii;
        
        for( int h=0; h<nheight; h++ )
        {
            // a. get data for one line from file
            System.arraycopy( fileImage, offset, imageDataLine, 0, bytesPerLine );
            
            for( int i=0; i<imageDataLine.length; i++ )
            {
                // flip 0/1 bits
                imageDataLine[i] = (byte)(imageDataLine[i]^0xff);
            }
            
            // 270 specific
            ii = ( bytesPerLine - 1);
            
            // Padding is zeroed after the inversion, counting back from the last byte of the row,
            // so it stays 0 instead of becoming 0xFF.
            if( paddingSize > 0 )
            {
                for( int iii=0; iii<paddingSize; iii++ )
                {
                    imageDataLine[ ii ] = 0x00;
                    ii--;
                }
            }
            if ( nwidth % BITS_PER_BYTE != 0 )
                imageDataLine[ justTheImageWidth - 1 ] &= (byte)( 0xff << ( BITS_PER_BYTE - nwidth % BITS_PER_BYTE ) );
            
            // Whole padded rows are copied here, so data must hold nheight times bytesPerLine
            // bytes, unlike getImageData.
            System.arraycopy( imageDataLine, 0, data, ((nheight - h - 1)*bytesPerLine), bytesPerLine );
            
            offset += bytesPerLine;
        }
    }
    /**Method to initialize the SRP270BitmapClass with the Bitmap file fiven in the parameter
     *@param fileName Bitmap filename
     */
    public void setFile( String fileName ) throws JposException
    {
        FileInputStream f = null;
        // The headers of an earlier file are not used once another file is being set.
        fileSet = false;
        
        try
        {
            f = new FileInputStream( fileName );
        }
        catch( Exception e )
        {
            throw new JposException( JposConst.JPOS_E_NOEXIST );
        }
        
        byte[] bmpHeader = new byte[ LENGTH_BITMAP_HEADER ];
        byte[] bmpInfoHeader = new byte[ LENGTH_BITMAP_INFO_HEADER ];
        try
        {
            f.read( bmpHeader, 0, LENGTH_BITMAP_HEADER );
            
            // Files without the 'BM' signature are rejected; the exception thrown here is caught
            // below and rethrown with the same code.
            if( bmpHeader[0] != 'B' || bmpHeader[1] != 'M' )
            {
                f.close();
                throw new JposException( JposConst.JPOS_E_NOEXIST );
            }
            
            // The 40-byte info header follows the 14-byte file header directly.
            f.read( bmpInfoHeader, 0, LENGTH_BITMAP_INFO_HEADER );
            
            f.close();
        }
        catch( Exception e )
        {
            try { f.close(); } catch( Exception ce ) { }
            throw new JposException( JposConst.JPOS_E_NOEXIST );
        }
        
        nsize = constructInt( bmpHeader, OFFSET_BITMAP_SIZE );
        nOffset = constructInt( bmpHeader, OFFSET_BITMAP_OFFSET );
        
        nbisize = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_SIZE );
        nwidth = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_WIDTH );
        nheight = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_HEIGHT );
        nplanes = constructShort( bmpInfoHeader, OFFSET_BITMAP_INFO_PLANES );
        
        nbitcount = constructShort( bmpInfoHeader, OFFSET_BITMAP_INFO_BITCOUNT );
        
        // Only 1 bit per pixel is accepted; anything else fails with JPOS_E_ILLEGAL and leaves
        // fileSet false.
        if ( nbitcount != 1 )
            throw new JposException( JposConst.JPOS_E_ILLEGAL );
        
        ncompression = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_COMPRESSION );
        nsizeimage = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_SIZEIMAGE );
        // An uncompressed bitmap may leave the image size 0: it is then the row, padded to 4
        // bytes, times the height.
        if ( nsizeimage == 0 )
            nsizeimage = ( ( nwidth + 31 ) / 32 ) * 4 * nheight;
        
        // (xpm and ypm not used but included for completeness)
        
        nxpm = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_XPM );
        nypm = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_YPM );
        
        nclrused = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_CLRUSED );
        nclrimp = constructInt( bmpInfoHeader, OFFSET_BITMAP_INFO_CLRIMP );
        
        // Marks the header fields as usable; the image methods reopen the file by this name, so
        // the file must still be there and unchanged.
        fileSet = true;
        
        bmpFileName = fileName;
    }
    
    // properties
    
    private boolean fileSet = false;
    private String bmpFileName = null;
    /**
     * Header values copied by setFile; they stay 0 until a file has been set.
     */
    private int nsize, nbisize, nwidth, nheight, nplanes;
    private int nbitcount, ncompression, nsizeimage, nxpm, nypm;
    private int nclrused, nclrimp, nOffset;
    private int alignment;
    
    //Constants for Bitmap.
    private static final int LENGTH_BITMAP_HEADER = 14;
    /**
     * Byte offsets inside the 14-byte file header, read least significant byte first.
     */
    private static final int OFFSET_BITMAP_SIZE = 2;
    private static final int OFFSET_BITMAP_OFFSET = 10;
    /**
     * Length of the info header read by setFile; the offsets below are counted from its start.
     */
    private static final int LENGTH_BITMAP_INFO_HEADER = 40;
    private static final int OFFSET_BITMAP_INFO_SIZE = 2;
    private static final int OFFSET_BITMAP_INFO_WIDTH = 4;
    private static final int OFFSET_BITMAP_INFO_HEIGHT = 8;
    private static final int OFFSET_BITMAP_INFO_PLANES = 12;
    private static final int OFFSET_BITMAP_INFO_BITCOUNT = 14;
    private static final int OFFSET_BITMAP_INFO_COMPRESSION = 16;
    private static final int OFFSET_BITMAP_INFO_SIZEIMAGE = 20;
    private static final int OFFSET_BITMAP_INFO_XPM = 24;
    private static final int OFFSET_BITMAP_INFO_YPM = 28;
    private static final int OFFSET_BITMAP_INFO_CLRUSED = 32;
    private static final int OFFSET_BITMAP_INFO_CLRIMP = 36;
    /**
     * Divisor that turns a width in pixels into whole bytes at 1 bit per pixel.
     */
    private static final int BITS_PER_BYTE = 8;
    
}
