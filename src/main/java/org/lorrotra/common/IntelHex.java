package org.lorrotra.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.lorrotra.common.ihex.IntelHexRecord;

/**
 * An IntelHex object represents a file loaded in Intel Hex format.
 */
public class IntelHex {

  /** List of IntelHexRecord objects. */
  private List records = null;

  /** The internal representation of the transmitted HEX file. */
  private String internalStringRep = null;

  /**
   * Create an IntelHex object from a String.
   * 
   * @param hexData String data in IHEX format
   */
  public IntelHex( String hexData ) {
      
    this( new StringReader( hexData ) );  
  }

  /**
   * Create an IntelHex object from byte[].
   * 
   * @param strBytes Byte data in IHEX format
   */
  public IntelHex( byte[] strBytes ) {
      
    this( new StringReader( new String( strBytes ) ) );  
  }
  
  /**
   * Create an IntelHex object from a reader.
   * 
   * @param data Input reader
   */
  public IntelHex( Reader data ) {

    records = loadIHex( data );
    if (records == null) {
      records = new ArrayList( 0 );
    } // If      
  }

  /**
   * Return the number of records 
   */
  public int getRecordCount() {

     return records.size();
  }

  /**
   * Return an iterator to the list.
   */
  public Iterator getIterator() {
    
    return records.iterator();  
  }

  /**
   * Return a string representation of the HEX file.
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    
    if (internalStringRep == null) {
      createStringRep();
    } // If
    
    return internalStringRep;  
  }

  /**
   * Return the hex-file as a byte array in the format expected 
   * for the given chip ID (see Chips class).
   */
  public byte[] getBytes( int chipset ){

    if( Chips.getNameForChip( chipset ) == null ) {
      Debug.printMessage( Debug.L1, "Invalid chipset ID '" +chipset+"' in IntelHex.getBytes()" );
    }
    
    switch( chipset ){

      case Chips.CHIP_ATMEGA168:
      case Chips.CHIP_ARDUINO:
      case Chips.CHIP_ORANGUTAN:

        // The AVR chips use the paged layout; the PIC uses the flat record layout; any other ID
        // logs a message and gets null.
        return _getPageBytes( 128 ); // These chipsets use 128 byte pages.
          
      case Chips.CHIP_PIC:

        return _getGenericBytes();
        
      default:
    }
    
    return null;
  }

  /**
   * Read hex data from a reader and return the generated
   * List of IntelHexRecord objects.
   * 
   * @param r Reader with hex file data
   * @return List IntelHexRecord entries
   */
  private List loadIHex( Reader r ){

    List records = new ArrayList();

    int ch = -1;
    
    try{ 
      while ((ch = r.read()) != -1){
        
        char lead = (char)ch;
        
        // A NUL character counts as a separator like whitespace, so padded input between records
        // is skipped.
        if( !Character.isWhitespace( lead ) && lead != 0 ){ //If not whitespace

          if( lead != ':' ){
            Debug.printMessage( Debug.L1, "Invalid start character '" +lead+"'" );
            // Any other start character drops every record read so far; the constructor then keeps
            // an empty list rather than null.
            return null;
          }
          
          IntelHexRecord rec = null;
          
          // The length is a signed byte, so it is read back unsigned for a record with 0x80 or more
          // data bytes.
          byte dataLength = readByte( r );
          int address = readInt( r );
          byte recType = readByte( r );

          byte data[] = readBytes( r , dataLength & 0xFF );
          byte checksum = readByte( r );
          
          rec = new IntelHexRecord( dataLength , address , recType , data , checksum );
          records.add( rec );
          
          if ( rec.isTerminator() ){
            break;
          } // If
        } // If - not white space
      } // While
        
    } catch( IOException ioe ){
      return null;
    } // Try - Catch
    
    // ch is -1 only when the loop ended at end of input; a break on a terminator record leaves ch
    // at ':', so the implicit EOF record with type 1, length 0 and checksum FF is added only when
    // none was read.
    if ( ch == -1 ){
      Debug.printMessage( Debug.L1 ,"Explicit termination record not found, adding an implicit one" );
      records.add( new IntelHexRecord( (byte)0 , 0 , IntelHexRecord.RECORD_EOF , new byte[0] , (byte)0xFF) );
    } // If
    
    return records;
  }

  /**
   * Return a byte read from a reader.
   * 
   * @param r Reader from which to read byte.
   * @return byte Read byte.
   * @throws IOException
   */
  private byte readByte( Reader r ) throws IOException{
    
    int len = -1;
    char[] buf = new char[2];
      
    // Reader.read may return fewer characters than asked for even before the end, so it is asked
    // again until both came or the input ended; the checksum is read but never checked.
    for( int n = len = 0; len < 2 && ( n = r.read( buf, len, 2 - len ) ) != -1; len += n );
    if( len != 2 ){
      throw new IOException( "Error while reading" );
    } // If
    
    // Two hex digits give 0 to 255, and the cast keeps the low 8 bits, so "FF" becomes -1.
    return (byte) Integer.parseInt( new String( buf ),16 );
  }
  
  /**
   * Return an int read from a reader.
   * 
   * @param r Reader from which to read int.
   * @return int Read int.
   * @throws IOException
   */
  private int readInt( Reader r ) throws IOException{
    
    // Four hex digits are two bytes, high byte first, read as readByte reads them.
    return ( readByte( r ) & 0xFF ) << 8 | ( readByte( r ) & 0xFF );
  }

  /**
   * Return a byte array with the contents as read from reader.
   * 
   * @param r Reader from which to read byte[].
   * @return byte[] Read byte[].
   * @throws IOException
   */
  private byte[] readBytes( Reader r , int len ) throws IOException{
    
    byte[] arr = new byte[len];
    
    for( int i=0 ; i<len ; i++ ){
      arr[i] = readByte( r );
    } // For
    
    return arr;
  }

  /**
   * Create a string representation of this object.
   */
  private void createStringRep(){
  
    StringBuffer strRep = new StringBuffer();
 
    Iterator recIter = getIterator();
 
    while( recIter.hasNext() ){
   
      IntelHexRecord rec = (IntelHexRecord) recIter.next();
      strRep.append( rec.toString() );  
    } // While
  
    internalStringRep = strRep.toString();
  }

  /**
   * Convenience method for converting an integer into a 4 element byte array.
   * <br>The integer is represented as a 32 bit int where the bytes are placed from left to right.
   * For instance, the number 1 will be represented as [0(b3),0(b2),0(b1),1(b0)].
   *  
   * @param base An integer to convert
   * @return byte[] An array of 4 bytes representing the integer
   */ 
  private byte[] intToByteArray( int base ){
  
    byte[] result = new byte[4];
  
    result[3] = ( byte )base;
    result[2] = ( byte )( base >> 8 );
    result[1] = ( byte )( base >> 16 );
    result[0] = ( byte )( base >> 24 );          
    
    return result;
  }

  /**
   * Returns a tightly packed array of bytes representation of the
   * data records in this file, up to the EOF record, in the form:
   * <pre>
   * <Address (4 bytes)>
   * <Number of data bytes>
   * <Data>
   * FF
   * ...
   * </pre>
   * Returns null if no EOF record is reached.
   */
  private byte[] _getGenericBytes(){

    Iterator recs = getIterator();
    IntelHexRecord crec = null;
    ByteBuffer result = null;
    // 21 bytes per record is a first guess: 4 address bytes, 1 length byte, 1 filler byte, leaving
    // room for 15 data bytes; resizeBuffer grows the buffer when a record needs more.
    result = ByteBuffer.allocate( 21 * getRecordCount() );
    int ulsa = 0;
    int ulba = 0;
    
    while (recs.hasNext()) {
      
      crec = (IntelHexRecord)recs.next();
      result = resizeBuffer(result, crec);

      switch (crec.getType()) {
        
        case IntelHexRecord.RECORD_DATA: {
        
          // Segment and linear bases are added together, and whichever was set last stays in
          // force. For example, a segment value 0x1000 gives a base of 0x10000, and data at 0x0020
          // is then written at 0x00010020.
          byte[] address = intToByteArray(ulsa + ulba + crec.getAddress());
          result.put(address);
          result.put(crec.getLength());
          result.put(crec.getData());
          result.put((byte)0xFF); //no crc for now.
          break;
        }
        case IntelHexRecord.RECORD_EOF: {
          byte[] dest = new byte[result.position()];
          result.position(0);
          result.get(dest);
          // Only the bytes written so far are copied out, not the unused capacity.
          return dest;
        }
        case IntelHexRecord.RECORD_ESA: {
          ulsa = toExtendedAddress(crec.getData()) & 0xFFFF;
          ulsa = ulsa << 4;
          break;
        }
        case IntelHexRecord.RECORD_ELA: {
          ulba = toExtendedAddress(crec.getData()) & 0xFFFF;
          ulba = ulba << 16;
          break;
        }
        default:
      }
    }
    // Reached only when there is no type 1 record, which the loader always adds, so a parsed list
    // does not end up here.
    return null;
  }
    
  /**
   * This function creates a byte array from the IHex file representation
   * that is in the form of pages of the given size:
   * <pre>
   * <Page Address (2 bytes)>
   * <Number of Data Bytes (2 bytes)>
   * <Data>
   * ...
   * </pre>
   * Bytes of a page that are not set hold the FF value.
   */
  private byte[] _getPageBytes(int pageSize) {

    ByteArrayOutputStream pages = new ByteArrayOutputStream();

    byte[] page = new byte[pageSize];
    Arrays.fill(page, (byte)0xFF);
    ByteBuffer pageBuffer = ByteBuffer.wrap(page);
    
    Iterator recs = getIterator();
    IntelHexRecord crec = null;
    int ulsa = 0; //Extended Segment Address Record
    int ulba = 0; //Extended Linear Address Record
    int pageAddr = -1;
    int pageCount = 0; //For statistics only.

    while (recs.hasNext()) {

      crec = (IntelHexRecord)recs.next();
      int recAddr = ulsa + ulba + crec.getAddress();

      // A page that the previous record filled exactly, or that a data record outside it does not
      // go on, is written out here, before the next record is handled; a page cut short by a type
      // 1 record is written out in case 1 instead.
      if (pageBuffer.remaining() == 0 || (crec.getType() == IntelHexRecord.RECORD_DATA
          && -1 != pageAddr
          && (recAddr < pageAddr + pageBuffer.position() || recAddr >= pageAddr + pageSize))) {
        //write out pageBuffer, clear it and it's associated data.
        Debug.printMessage(Debug.L3, "Completed page 0x" +
          IntelHexRecord.padField(Integer.toHexString(pageAddr & 0xFFFF),'0',4) +
          " of length " + pageBuffer.position());

        byte[] tbuf = new byte[4];
        // Only the low 16 bits of the page address go out, so addresses above 0xFFFF from the
        // extended records wrap around.
        tbuf[0] = (byte)((pageAddr >>> 8) & 0xFF);
        tbuf[1] = (byte)(pageAddr & 0xFF);
        tbuf[2] = (byte)((pageBuffer.position() >>> 8) & 0xFF);
        tbuf[3] = (byte)(pageBuffer.position() & 0xFF);
        try {
          pages.write(tbuf);
          pages.write(pageBuffer.array(), 0, pageBuffer.position());
          pageCount += 1;
        } catch (IOException ioe) {
          Debug.printMessage(
            "An IOException was encountered while reading an IHex file: " + ioe);
          return null;
        }
        page = new byte[pageSize];
        Arrays.fill(page, (byte)0xFF);
        pageBuffer = ByteBuffer.wrap(page);
        pageAddr = -1;//We'll wait till we get data for this page before we allocate an address to it.
      }

      switch (crec.getType()) {

      /***
       * A data record may hold more bytes than remain in the current page,
       * so the data is split over the current and the next page when needed.
       */
      case IntelHexRecord.RECORD_DATA: {

        // A page starts at the page boundary below its first data record, which goes in at its
        // offset; a later record in the same page after a gap goes in at its own offset. The bytes
        // between stay FF.
        if (-1 == pageAddr) {
          pageAddr = recAddr - recAddr % pageSize;
        }
        pageBuffer.position(recAddr - pageAddr);

        try{
          byte[] data = crec.getData();

          //Bytes in rec exceed the remaining page size
          if (pageBuffer.remaining() < data.length) {
            // The split handles a record that overflows into one following page only; if the rest
            // is still longer than a page, the put fails and the exception is printed and
            // swallowed, which drops that record.
            int offset = pageBuffer.remaining();
            pageBuffer.put( data, 0, offset );  //Let's fill in the rest of this page and complete it.
            byte[] tbuf = new byte[4];
            tbuf[0] = (byte) ((pageAddr >>> 8) & 0xFF);
            tbuf[1] = (byte) (pageAddr & 0xFF);
            tbuf[2] = (byte) ((pageBuffer.position() >>> 8) & 0xFF);
            tbuf[3] = (byte) (pageBuffer.position() & 0xFF);
            try {
              pages.write(tbuf);
              pages.write(pageBuffer.array(), 0, pageBuffer.position());
              pageCount += 1;
            } catch (IOException ioe) {
              Debug.printMessage(
                "An IOException was encountered while reading an IHex file: " + ioe);
              return null;
            }
            page = new byte[pageSize];
            Arrays.fill(page, (byte)0xFF);
            pageBuffer = ByteBuffer.wrap(page);
            // The new page starts at the address of the first byte that did not fit; for example,
            // a 16-byte record at 0x0078 with 8 bytes left in the page starts the next page at
            // 0x0080.
            pageAddr = ulsa + ulba + crec.getAddress() + offset;

System.out.println("Data: " + data.length);
System.out.println("Offset: " + offset);
System.out.println("Copy: " + (data.length - offset));

            pageBuffer.put( data, offset, data.length - offset ); // new buffer loaded with remaining data.
          } else {
            pageBuffer.put(data);
          }
        } catch (Exception ex) {ex.printStackTrace();}
        break;
      }
      case IntelHexRecord.RECORD_EOF: {
        // An empty last page is not written out, so the result ends with the last page that has
        // data.
        if (pageBuffer.position() != 0) {
          Debug.printMessage(Debug.L3, "Completed page 0x" +
            IntelHexRecord.padField(Integer.toHexString(pageAddr & 0xFFFF),'0',4) +
            " of length " + pageBuffer.position());

          byte[] tbuf = new byte[4];
          tbuf[0] = (byte)((pageAddr >>> 8) & 0xFF);
          tbuf[1] = (byte)(pageAddr & 0xFF);
          tbuf[2] = (byte)((pageBuffer.position() >>> 8) & 0xFF);
          tbuf[3] = (byte)(pageBuffer.position() & 0xFF);
          try {
            pages.write(tbuf);
            pages.write(pageBuffer.array(), 0, pageBuffer.position());
            pageCount += 1;
          } catch (IOException ioe) {
            Debug.printMessage(
              "An IOException was encountered while reading an IHex file: " + ioe);
            return null;
          }
        }
        Debug.printMessage(Debug.L2, "Read in " + (pages.size()) + " bytes in " + pageCount + " page(s).");
        return pages.toByteArray();
      }
      case IntelHexRecord.RECORD_ESA: {
        ulsa = toExtendedAddress(crec.getData()) & 0xFFFF; //Bottom 4 bits are 0
        ulsa = ulsa << 4;
        break;
      }
      case IntelHexRecord.RECORD_ELA: {
        ulba = toExtendedAddress(crec.getData()) & 0xFFFF; //Bottom 16 bits are 0
        ulba = ulba << 16;
        break;
      }
      default:
        // Any record type other than 0, 1, 2 or 4 (for example 3 or 5) makes the whole conversion
        // return null.
        return null;
      }
    }
    return null;
  }

  /***
   * This method checks to see if the given buffer is large enough to accomidate
   * the data taken from record. If the buffer is not large enough, a new buffer 
   * with 1.25 times the capacity of the given buffer, or room for the record,
   * will be returned.
   *
   * To check for buffer size, 6+record.length is used, because the record is
   * written as a 4 byte address, 1 length byte, record.length data bytes
   * and 1 filler byte.
   *
   * The position is also maintained for the new buffer
   */ 
  private ByteBuffer resizeBuffer(ByteBuffer buffer, IntelHexRecord record) {
    int recSize = 6 + (record.getLength() & 0xFF);
    if (buffer.remaining() >= recSize) {
      return buffer;
    }
    
    // The new capacity is 1.25 times the old one, rounded up, or more when the record needs more
    // room. For example, 21 becomes 27.
    byte[] rbuf = new byte[Math.max((int) Math.ceil(buffer.capacity() * 1.25), buffer.position() + recSize)];
    int position = buffer.position();
    buffer.position(0);
    // Only the bytes already written are copied, and the position is restored, so writing carries
    // on where it stopped.
    buffer.get(rbuf, 0, position);
    buffer = ByteBuffer.wrap(rbuf);
    buffer.position(position);
    return buffer;
  }
  
  /**
   * Return the integer represented by the data element.
   * @param data a byte array of with at least 2 elements representing a hex number.
   * @return int the integer representation of <code>data</code> number.
   */
  private int toExtendedAddress(byte[] data) {
    // The sign extension of data[0] is removed by the mask on the return line, so bytes 0x80 and
    // 0x00 give 0x8000.
    int addr = data[0];
    addr = addr << 8 | (data[1] & 0xFF);
    return addr & 0xFFFF;
  }
}
