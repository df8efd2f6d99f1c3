package org.lorrotra.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.swing.JProgressBar;

import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.ihex.IntelHexRecord;

public class NSTK500CommHelper extends CommHelper {

  // protocol definitions
  final static int Resp_STK_OK = 0x10;
  final static int Resp_STK_NODEVICE = 0x13;
  final static int Resp_STK_INSYNC = 0x14;
  final static int Resp_STK_NOSYNC = 0x15;
  
  final static int Sync_CRC_EOP = 0x20;

  final static int Cmnd_STK_GET_SYNC = 0x30;
  final static int Cmnd_STK_GET_SIGN_ON = 0x31;
  final static int Cmnd_STK_SET_PARAMETER = 0x40;
  final static int Cmnd_STK_GET_PARAMETER = 0x41;
  final static int Cmnd_STK_SET_DEVICE = 0x42;
  final static int Cmnd_STK_SET_DEVICE_EXT = 0x45;
  final static int Cmnd_STK_ENTER_PROGMODE = 0x50;
  final static int Cmnd_STK_LEAVE_PROGMODE = 0x51;
  final static int Cmnd_STK_LOAD_ADDRESS = 0x55;
  final static int Cmnd_STK_READ_PAGE = 0x74;
  final static int Cmnd_STK_PROG_PAGE = 0x64;
  final static int Cmnd_STK_UNIVERSAL = 0x56; 
  
  // ATmega168 is default, so near-constants here are OK
  private static byte[] atmega168_dev = new byte[20];
  private static byte[] atmega168_ext = new byte[5];

  static {
    atmega168_dev[0] = (byte)0x86; // devicecode
    atmega168_dev[1] = 0; // revision
    atmega168_dev[2] = 0; // progtype (parallel)
    atmega168_dev[3] = 1; // parmode (pseudo)
    atmega168_dev[4] = 1; // polling (pseudo)
    atmega168_dev[5] = 1; // selftimed (pseudo)
    atmega168_dev[6] = 1; // lockbytes (pseudo)
    atmega168_dev[7] = 0x03; // fusebytes (pseudo)
    atmega168_dev[8] = (byte)0xff; // flashpollval1
    atmega168_dev[9] = (byte)0xff; // flashpollval2
    atmega168_dev[10] = (byte)0xff; // eeprompollval1
    atmega168_dev[11] = (byte)0xff; // eeprompollval2
    atmega168_dev[12] = 0; // pagesize high
    // As a signed byte, -128 is 0x80, so the page size is 0x0080 = 128 bytes, which matches
    // kFLASH_PAGE_SIZE.
    atmega168_dev[13] = -128;      // pagesize low
    // Bytes 14 and 15 hold the EEPROM size big-endian: 0x0200 = 512 bytes. Bytes 16 to 19 hold the
    // flash size: 0x00004000 = 16384 bytes.
    atmega168_dev[14] = 0x02; // eepromsize high
    atmega168_dev[15] = 0x00; // eepromsize low
    atmega168_dev[16] = 0x00; // flashsize4
    atmega168_dev[17] = 0x00; // flashsize3
    atmega168_dev[18] = 0x40; // flashsize2
    atmega168_dev[19] = 0x00; // flashsize1

    // stk_setDeviceExt reads this first byte as a length. The frame it sends is param[0]+2 = 7
    // bytes long, and it carries all five bytes of this array.
    atmega168_ext[0] = 0x05; // extended fuse (pseudo)
    atmega168_ext[1] = 0x04; // rfu (pseudo)
    atmega168_ext[2] = (byte)0xd7;// signature byte 1
    atmega168_ext[3] = (byte)0xc2;// signature byte 2
    atmega168_ext[4] = 0x00; // signature byte 3
  }
  
  public NSTK500CommHelper() {
    // This is the arduino case. Adjust the timeout, and assume an ATMega168
    DEFAULT_TIMEOUT = 100;
    MAX_RETRIES = 35;
    setParams(19200, 0, 8, 1, 0);
  }

  public NSTK500CommHelper(int pageSize, int pageCount) {
    // Custom geometry only changes the page-size limit checked in writePage. The device block sent
    // by stk_setDevice still describes 128-byte pages.
    flashPageCount = pageCount;
    flashPageSize = pageSize;

    DEFAULT_TIMEOUT = 100;
    MAX_RETRIES = 35;
    setParams(19200, 0, 8, 1, 0);
  }

  // The start address of the bootloader in the ATmega168's program memory
  private static final int kBOOTLOADER_BASE_ADDRESS = 0x1C00;
  
  // The maximum address of the bootloader in the ATmega168's program memory
  private static final int kBOOTLOADER_TOP_ADDRESS = 0x2400;
  
  // No response from the STK500
  private static final String kERR_STK500_NO_RESPONSE = 
    new StringBuffer().append("Error: STK500v1 is not responding").toString();

  // The STK500 reported a lost sync
  private static final String kERR_STK500_LOST_SYNC = 
    new StringBuffer().append("Error: Lost sync with STK500.").toString();

  // A generic STK500 protocol error
  private static final String kERR_STK500_BAD_PROTO = 
    new StringBuffer().append("Protocol error: Expected 0x").
	append(IntelHexRecord.padField(Integer.toHexString(Resp_STK_OK), '0', 2)).toString();

  // Default flash geometry of the ATmega168
  public static final int kFLASH_PAGE_COUNT = 64;
  public static final int kFLASH_PAGE_SIZE = 128;
  
  private int flashPageSize = kFLASH_PAGE_SIZE;
  private int flashPageCount = kFLASH_PAGE_COUNT;


  public boolean supportsDownload() {
    return true;
  }

  public void downloadProgram(String id, boolean run, JProgressBar jpb)
      throws ErrorMessage {

    // First, ensure that communication is active with the STK500
    if (!synchronize()) {
      throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Unable to synchronize with STK500");
    }
    
    // The program data comes from getHex(); the id argument is not used.
    byte[] hexdata = getHex();
    
    // Not much to be done with null hex data.
    if (null == hexdata) {
      throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "No data available for download");
    }
    
    // Set the device and external device to current settings
    // TODO uses hardcoded ATmega168 values for now.
    jpb.setIndeterminate(true);
    // The results of stk_setDevice, stk_setDeviceExt and enterProgrammingMode are ignored. A
    // failure only shows up later, when writePage or verifyPage returns false.
    stk_setDevice(atmega168_dev);
    stk_setDeviceExt(atmega168_ext);
    
    // Enter programming mode now.
    enterProgrammingMode();
    
    // Give the user an idea about the progress of the program
    // Writing and verifying together are equivalent to 2n
    jpb.setIndeterminate(false);
    jpb.setMinimum(0);
    // The maximum is twice the buffer length because the write pass fills 0..length and the verify
    // pass adds length..2*length on top of pbbase.
    jpb.setMaximum(hexdata.length << 1);
    
    // Set the incoming data as readable
    ByteBuffer pageBuffer = ByteBuffer.wrap(hexdata);
    
    // Write each page as required
    while (0 != pageBuffer.remaining()) {
      // Each record in the getHex() buffer is a big-endian 16-bit byte address, a 16-bit length,
      // then that many data bytes. Masking with 0xFFFF keeps addresses at or above 0x8000
      // positive. A record cut short raises BufferUnderflowException rather than an ErrorMessage.
      int pageAddr = (pageBuffer.getShort() & 0xFFFF);
      int pageLength  = (pageBuffer.getShort() & 0xFFFF);
      byte[] pageData = new byte[pageLength];
      
      pageBuffer.get(pageData);
      
      // The record address counts bytes, while Cmnd_STK_LOAD_ADDRESS takes a word address, so it
      // is halved. For example, byte address 0x0100 becomes word 0x0080.
      if (false == writePage(pageAddr >>> 1, pageData)) {
        leaveProgrammingMode();
        throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, 
            new StringBuffer().append("Error writing page 0x").
            append(IntelHexRecord.padField(Integer.toHexString(pageAddr >>> 1), '0', 4)).toString());
      }
      
      // Update progress
      jpb.setValue(pageBuffer.position());
    }
    
    // The verify pass reports progress as pbbase plus its own buffer position, so the bar keeps
    // moving forward from where the write pass stopped.
    int pbbase = jpb.getValue();
    
    // All data written; now reset the pointer for verification
    pageBuffer.rewind();
    
    // Same procedure; this time verify pages, though
    while (0 != pageBuffer.remaining()) {
      // Only the verify loop checks for interruption. Cancelling here throws without calling
      // leaveProgrammingMode(), so the device stays in programming mode.
      if(Thread.currentThread().isInterrupted()) {
        throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, "Download canceled by user");
      }
      
      int pageAddr = (pageBuffer.getShort() & 0xFFFF);
      int pageLength  = (pageBuffer.getShort() & 0xFFFF);
      byte[] pageData = new byte[pageLength];
      
      pageBuffer.get(pageData);
      
      if (false == verifyPage(pageAddr >>> 1, pageData)) {
        leaveProgrammingMode();
        throw new ErrorMessage(ErrorMessage.DOWNLOAD_ERROR, 
            new StringBuffer().append("Verification of page 0x").
            append(IntelHexRecord.padField(Integer.toHexString(pageAddr >>> 1), '0', 4)).
            append(" failed").toString());
      }
      
      // Update progress
      jpb.setValue(pbbase + pageBuffer.position());
    }
    
    leaveProgrammingMode();
  }

  // Attempt to identify a board. Return true to identify, false otherwise
  // The assumption here is that this query must be made repeatedly, and
  // thus is not guaranteed to succeed on the first try.
  protected boolean identify(int timeout) {
    byte[] op = null;
    byte[] recv = null;
    String response = null;
    
    // First, pull DTR high and reset the board. Pulling low is handled
    // implicitly after this if statement
    serialConnection.getPort().setDTR(true);
    
    // Synchronize
    if (false == synchronize()) {
      return false;
    }
    
    // Attempt to read the sign-on message. If it is the STK500 sign-on, then 
    // signal success.
    try {
      // Query the board for the sign-on message
      op = new byte[] {Cmnd_STK_GET_SIGN_ON, Sync_CRC_EOP};
      stk_send(op);
      
      // First byte is Resp. Expect this to be Resp_STK_INSYNC;
      recv = stk_recv(1); 
      // A missing or unexpected first byte leaves response null, so identify returns false.
      // Callers are expected to retry.
      if (1 != recv.length) {
        // No response from STK500
        Debug.printMessage(kERR_STK500_NO_RESPONSE);
      }
      
      // Error for lost sync there
      else if (Resp_STK_NOSYNC == recv[0]) {
        // Signal lost sync
        Debug.printMessage(kERR_STK500_LOST_SYNC);
      }
      
      // Everything OK. Read 8 bytes
      else if (Resp_STK_INSYNC == recv[0]){
        // read 8 bytes
        recv = stk_recv(8); 
        // if all is well, make sure we have 8 bytes
        if (8 != recv.length) {
          // Carp about the length of expected vs. actual data.
          Debug.printMessage(kERR_STK500_NO_RESPONSE);
        }
        else {
          // interpret the data into a UTF8 string
          response = new String(recv, 0, recv.length-1, "UTF-8");
          Debug.printMessage(Debug.L2, new StringBuffer().
              append("Got response \'").append(response).append("\' from the STK500").
              toString());
        }
      }
    }
    
    // Catch the various permutations of IOException that can occur here;
    // all of which are handled the same and therefore should be logged and
    // ignored for now.
    catch (IOException ioe) {
      // Dereference data
      response = null;
      recv = null;
      
      // Send IDE message
      Debug.printMessage(
          new StringBuffer().
          append("An error occurred while reading from the STK500").toString());
    }
    
    // finally, take DTR low
    finally {
      serialConnection.getPort().setDTR(false);
    }

    // response will be null if an error occured. Return false; otherwise
    // compare the return with the STK500 sign-on message 
    return (null == response) ? false : response.equals("AVR ISP");
  } 
  
  private boolean synchronize(){
    boolean isSynced = false;
    byte[] op = new byte[]{Cmnd_STK_GET_SYNC, Sync_CRC_EOP};
    byte[] result = null;
    
    // Drain the data from the port; this will kill any waiting data.
    stk_drain();
    
    // Attempt to sync a few times
    for (int i=MAX_RETRIES; i>0; --i) {
      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
      
      // Send the Cmnd_STK_GET_SYNC command
      stk_send(op);
      
      // First byte is Resp. Expect this to be Resp_STK_INSYNC;
      result = stk_recv(1);
      if (result.length == 0) {
        // No response from STK500. Complain only on the last iteration.
        if (i==1) {
          Debug.printMessage(kERR_STK500_NO_RESPONSE);
        }
      }
      
      // Error for lost sync there
      else if (Resp_STK_NOSYNC == result[0]) {
        // A NOSYNC reply ends the loop early only on the last try. Before that, the command is
        // simply sent again.
        if (i==1){
          Debug.printMessage(kERR_STK500_LOST_SYNC);
          return false;
        }
      }
      
      // All is well. Proceed to the next byte and break
      else if (Resp_STK_INSYNC == result[0]){
        // read the trailing STK_OK
        result = stk_recv(1);
        if (result.length == 0) {
          Debug.printMessage(kERR_STK500_BAD_PROTO);
        }
        
        // All is well
        else if (Resp_STK_OK == result[0]) {
          // Set isSynced flag and break out of the loop
          isSynced = true;
          break;
        }
        
        // Abort
        else {
          // Carp
          Debug.printMessage(kERR_STK500_BAD_PROTO);
        }
      }
      
      // only die on the last iteration
      else {
        // Carp
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
    }
    
    return isSynced;
  }

  private boolean enterProgrammingMode() {
    boolean result = false;
    
    byte[] op = new byte[]{Cmnd_STK_ENTER_PROGMODE, Sync_CRC_EOP};
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      // get response code
      recv = stk_recv(1);
      if (recv.length == 0) {
        Debug.printMessage(kERR_STK500_NO_RESPONSE);
      }
      
      else if (Resp_STK_NODEVICE == recv[0]) {
        Debug.printMessage(new StringBuffer().
          append("Error: Cannot enter programming mode before a Cmnd_STK_SET_DEVICE").
          toString());
      }
      
      else if (Resp_STK_OK == recv[0]) {
        result = true;
      }
    }
    
    return result;
  }
  
  /*********************************
   * LEAVE PROGRAM MODE
   */
  private boolean leaveProgrammingMode() {
    boolean result = false;
    
    byte[] op = new byte[]{Cmnd_STK_LEAVE_PROGMODE, Sync_CRC_EOP};
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      recv = stk_recv(1);
      if (0 == recv.length) {
        Debug.printMessage(kERR_STK500_NO_RESPONSE);
      }
      
      else if (Resp_STK_OK == recv[0]) {
        result = true;
      }
      
      else {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
    }
    
    return result;
  }
  
  private boolean loadAddress(int page) {
    boolean result = false;
    byte[] op = new byte[4];
    
    // The word address goes out low byte first. For example, word 0x0080 is sent as 0x80, 0x00.
    // Bits above 16 are dropped.
    op[0] = Cmnd_STK_LOAD_ADDRESS;
    op[1] = (byte) (page & 0xFF);
    op[2] = (byte) (page >>> 8 & 0xFF);
    op[3] = Sync_CRC_EOP;
    
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      recv = stk_recv(1);
      
      if (0 == recv.length) {
        Debug.printMessage(kERR_STK500_NO_RESPONSE);
      }
      
      else if (Resp_STK_OK == recv[0]) {
        result = true;
      }
      
      else {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
    }
    
    return result;
  }
  
  private boolean writePage(int page, byte[] data) {
    boolean result = false;
    
    Debug.printMessage(Debug.L2, new StringBuffer().
        append("Beginning write to page 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)page & 0xFFFF), '0', 4)).
        toString());
    
    if (false == loadAddress(page)) {
      Debug.printMessage("Error loading address in writePage");
      return false;
    }
    
    // Ensure page will fit in buffer
    if (data.length > flashPageSize) {
      Debug.printMessage(
          new StringBuffer().
          append("Error writing to page, attempted to write ").
          append(data.length).
          append(" bytes but page size is ").
          append(flashPageSize).
          toString()
          );
      return false;
    }
    
    // Ensure that the page will not write into the bootloader
    int baseAddress = page << 1; 
    int topAddress = baseAddress + data.length;
    
    Debug.printMessage(Debug.L3,
        new StringBuffer().
        append("Bootloader Base Address: 0x").
        append(IntelHexRecord.padField(Integer.toHexString(kBOOTLOADER_BASE_ADDRESS), '0', 4)).
        toString()
    );
    
    Debug.printMessage(Debug.L3,
        new StringBuffer().
        append("Bootloader Top Address: 0x").
        append(IntelHexRecord.padField(Integer.toHexString(kBOOTLOADER_TOP_ADDRESS), '0', 4)).
        toString()
    );
    
    Debug.printMessage(Debug.L3,
        new StringBuffer().
        append("Write Base Address: 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)baseAddress & 0xFFFF), '0', 4)).
        toString()
    );
    
    Debug.printMessage(Debug.L3,
        new StringBuffer().
        append("Write Top Address: 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)topAddress & 0xFFFF), '0', 4)).
        toString()
    );
    
    // This refuses any write whose byte range [base, top) touches [0x1C00, 0x2400]. The top is
    // exclusive, so a page that ends exactly at 0x1C00 is written.
    if (kBOOTLOADER_BASE_ADDRESS < topAddress && 
        kBOOTLOADER_TOP_ADDRESS >= baseAddress) {
      Debug.printMessage(
          new StringBuffer().
          append("Fatal Error: Attempting to write data into bootloader! ").
          append("Aborting download").
          toString()
          );
      return false;
    }
    
   
    Debug.printMessage(Debug.L2, new StringBuffer().
        append("Address set to 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)page & 0xFFFF), '0', 4)).
        toString());
    
    byte[] op = new byte[4];
    byte[] eop = new byte[1]; 
    
    op[0] = Cmnd_STK_PROG_PAGE;
    // Cmnd_STK_PROG_PAGE sends its length big-endian (high byte first). Cmnd_STK_LOAD_ADDRESS
    // sends its address low byte first.
    op[1] = (byte) (data.length >>> 8 & 0xFF);
    op[2] = (byte) (data.length & 0xFF);
    op[3] = 'F'; // flash memory
    
    eop[0] = Sync_CRC_EOP;
    
    // send the header
    stk_send(op);
    
    // send the data
    stk_send(data);
    
    // send the end of frame
    stk_send(eop);
    
    // read response
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      recv = stk_recv(1);
      
      if (1 != recv.length || Resp_STK_OK != recv[0]) {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
      
      else {
        Debug.printMessage(Debug.L2, "Write succeeded!");
        result = true;
      }
    }
    
    return result;
  }
  
  private byte[] readPage(int page, int len) {
    Debug.printMessage(Debug.L2, new StringBuffer().
        append("Beginning read of page 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)page & 0xFFFF), '0', 4)).
        toString());
    
    // Flush all waiting data
    stk_drain();
    
    // set the address for reading
    if (false == loadAddress(page)) {
      Debug.printMessage("Error loading address in verifyPage");
      return null;
    }
    
    Debug.printMessage(Debug.L2, new StringBuffer().
        append("Address set to 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)page & 0xFFFF), '0', 4)).
        toString());
    
    // construct the read request
    byte[] pmem = new byte[5];
    
    pmem[0] = Cmnd_STK_READ_PAGE;
    pmem[1] = (byte) (len >>> 8 & 0xFF);
    pmem[2] = (byte) (len & 0xFF);
    pmem[3] = 'F'; 
    pmem[4] = Sync_CRC_EOP;
    
    // send the request
    stk_send(pmem);
    
    // read the response
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      // A short read of the page data still goes on to read the status byte. Either failure
      // returns null, and verifyPage treats null as a verification failure.
      byte[] pageData = stk_recv(len);
      byte[] stkok = stk_recv(1);
      
      if (len != pageData.length || stkok.length != 1 || Resp_STK_OK != stkok[0]) {
        if (len != pageData.length) {
          Debug.printMessage(Debug.L3, new StringBuffer().
              append("Got data of length ").
              append(pageData.length).
              append(". Expected ").
              append(len).
              toString());
        }
        
        else {
          Debug.printMessage(kERR_STK500_BAD_PROTO);
        }
      }
      
      else {
        return pageData;
      }
    }
    
    return null;
  }
  
  private boolean verifyPage(int page, byte[] data) {
    Debug.printMessage(Debug.L2, new StringBuffer().
        append("Beginning verify of page 0x").
        append(IntelHexRecord.padField(Integer.toHexString((short)page & 0xFFFF), '0', 4)).
        toString());
    
    // Wipe all wait data from the port
    stk_drain();
    
    // get the page from the STK500 
    byte[] pageData = readPage(page, data.length);
    
    if (null == pageData) {
      return false;
    }
    
    // Make sure lengths match
    if (data.length != pageData.length) {
      return false;
    }
    
    // everything is sane now; compare
    return Arrays.equals(data, pageData);
  }
  
  /*********************************
   * ERASE 
   */
  private boolean eraseChip() {
    boolean result = false;
    
    // Erase the whole chip
    byte[] eraseOp = new byte[] {
        Cmnd_STK_UNIVERSAL, 
        (byte)0xAC,
        (byte)0x80, // 1, chip erase
        (byte)0x00, // poll addr
        (byte)0x00, // poll val
        Sync_CRC_EOP};
    
    byte[] recv = null;
    stk_send(eraseOp);
    
    recv = stk_recv(1);
    
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      // get the result byte and the response code
      recv = stk_recv(2);
      // The first reply byte is the universal command's result byte, so only the second byte is
      // tested against Resp_STK_OK.
      if (recv.length != 2 || Resp_STK_OK != recv[1]) {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
      
      else {
        result = true;
      }
    }
    
    return result;
  }
  
  /*********************************
   * SET DEVICE PARAMETERS
   */
  private boolean stk_setDevice(byte[] param){
    boolean result = false;
    byte[] op = new byte[22];

    // param must be exactly 20 bytes so the command byte, the parameters and Sync_CRC_EOP fill the
    // 22-byte frame. A longer param would run past the end, and a shorter one leaves zero bytes
    // before the EOP.
    System.arraycopy(param, 0, op, 1, param.length);
    op[0] = Cmnd_STK_SET_DEVICE;
    op[21] = Sync_CRC_EOP;
    
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      recv = stk_recv(1);
      
      if (1 != recv.length || Resp_STK_OK != recv[0]) {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
      
      else {
        result = true;
      }
    }
    
    return result;
  }
  
  /***********************************
   * SET DEVICE PARAMETERS (EXT)
   */
  private boolean stk_setDeviceExt(byte[] param){
    boolean result = false;

    // The frame size comes from param[0], not from param.length. If param[0]+1 is less than
    // param.length, the arraycopy overflows the frame. If param[0] is negative, the allocation
    // fails.
    byte[] op = new byte[param[0]+2];
    System.arraycopy(param, 0, op, 1, param.length);
    op[0] = Cmnd_STK_SET_DEVICE_EXT;
    op[1 + param[0]] = Sync_CRC_EOP;
    
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      recv = stk_recv(1);
      
      if (1 != recv.length || Resp_STK_OK != recv[0]) {
        Debug.printMessage(kERR_STK500_BAD_PROTO);
      }
      
      else {
        result = true;
      }
    }
    
    return result;
  }
  
  /*********************************
   * SET PARAMETER
   */
  private boolean stk_setParam(byte param, byte value) {
    boolean result = false;
    byte[] op = new byte[4];

    op[0] = Cmnd_STK_SET_PARAMETER;
    op[1] = param;
    op[2] = value;
    op[3] = Sync_CRC_EOP;
    
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      // Ensure length is sane first
      recv = stk_recv(1);
      if (1 != recv.length) {
        Debug.printMessage("Protocol error: Invalid response length");
      }
      
      // Does the board want to proceed?
      else if (Resp_STK_OK == recv[0]) {
        result = true;
      }
      
      // Abort
      else {
        // This reads and discards one more byte, so the port is not left holding the status byte
        // that follows a failure code.
        recv = stk_recv(1);
        Debug.printMessage(new StringBuffer().
            append("Failed to set parameter \'").
            append(param).
            append("\'").
            toString());
      }
    }
    
    return result;
  }
  
  /*********************************
   * GET PARAMETER
   */
  private byte stk_getParam(byte param) {
    // 0 is returned on failure
    byte result = 0x00;
    byte[] op = new byte[3];
    
    op[0] = Cmnd_STK_GET_PARAMETER;
    op[1] = param;
    op[2] = Sync_CRC_EOP;
    
    stk_send(op);
    
    byte[] recv = stk_recv(1);
    if (recv.length == 0) {
      Debug.printMessage(kERR_STK500_NO_RESPONSE);
    }
    
    else if (Resp_STK_NOSYNC == recv[0]){
      Debug.printMessage(kERR_STK500_LOST_SYNC);
    }
    
    else if(Resp_STK_INSYNC == recv[0]) {
      // Ensure length is sane first
      recv = stk_recv(2);
      if (2 != recv.length) {
        Debug.printMessage("Protocol error: Invalid response length");
      }
      
      // Does the board want to proceed?
      else if (Resp_STK_OK == recv[1]) {
        result = recv[0];
      }
      
      // Abort
      else {
        Debug.printMessage(new StringBuffer().
            append("Failed to set parameter \'").
            append(recv[0]).
            append("\'").
            toString());
      }
    }
    
    return result;
  }
  
  /**********************************
   * READ SIGNATURE
   */
  private byte[] stk_readSignature(){
    byte[] signature = new byte[3];
    byte[] addresses = {0x00, 0x01, 0x02};
    byte[] operation = {Cmnd_STK_UNIVERSAL, 0x30, 0x00, 0x00, 0x00, Sync_CRC_EOP};
    byte[] tmp;
    
    for (int i = 0; i < addresses.length; i++) {
      operation[3] = addresses[i];
      stk_send(operation);
      
      tmp = stk_recv(1);
      // tmp is not checked for length 0 here, so a timeout throws ArrayIndexOutOfBoundsException.
      // Any other unexpected byte leaves that signature byte at 0.
      if (Resp_STK_INSYNC == tmp[0]) {
        // A universal command answers with a data byte followed by Resp_STK_OK. Only the data byte
        // is kept, and the trailing byte is not checked.
        tmp = stk_recv(2);
        if (tmp.length != 2) {
          Debug.printMessage(new StringBuffer().
            append("Protocol error: Expected 2 bytes, got ").
            append(tmp.length).toString());
        }
        
        else{
          signature[i] = tmp[0];
        }
      }
      
      else if (Resp_STK_NOSYNC == tmp[0]){
        Debug.printMessage(kERR_STK500_LOST_SYNC);
        return null;
      }
    }
    
    return signature;
  }
  
  /**********************************
   * STK MESSAGE PASSING
   */
  private void stk_send(byte[] buf) {
    send(buf, buf.length);
  }
  
  private byte[] stk_recv(int len) {
    // Init the output byte array and the input stream
    byte[] recvArr = new byte[len];
    InputStream is = null;
    
    // Open the port input stream
    try {
      is = stk_input_stream();
    }
    
    // The stream is broken. Abort.
    catch (IOException ioe) {
      Debug.printMessage(new StringBuffer().
          append("Failed to open STK input stream: ").
          append(ioe).toString());
      return new byte[0];
    }
    
    // For each of the requested read bytes
    for (int i=0; i<len; ++i) {
      
      // For each of the number of retries 
      for (int j=MAX_RETRIES; j>0; --j) {
        
        // Read from the port, if anything is available
        try {
          int data = -1;
          
          // available() is checked before read() so the loop polls instead of blocking forever on
          // a silent port.
          if (is.available() > 0 && (data = is.read()) != -1) {
            recvArr[i] = (byte)data;
            break;
          }
          
          // Sleep for 5 msecs
          try {
            Thread.sleep(5);
          } catch (InterruptedException ie) {
            // Keep the interrupt for the isInterrupted() checks in the download and sync loops
            Thread.currentThread().interrupt();
          }
        }
        
        // Catch IO exceptions, but don't print anything. Just try again.
        catch (IOException ioe) {
          // Ignore
        }
        
        // Abort on timeout. Return empty array.
        if (j == 1) {
          return new byte[0];
        }
      }
    }

    return recvArr;
  }
  
  private void stk_drain() {
    try {
      InputStream is = stk_input_stream();
      while (is.available() > 0) {
        is.read();
      }
    }
    
    catch (IOException ioe) {
      // Ignore; nothing left to drain
    }
  }
  
  private InputStream stk_input_stream() throws IOException {
    return getSerialConnection().getPort().getInputStream();
  }
  
  private OutputStream stk_output_stream() throws IOException {
    return getSerialConnection().getPort().getOutputStream();
  }

}
