/*
 * Compiles a source file on a remote server and turns the result into a byte image for one chip.
 * compileProgram(File) passes the file's path, its file type and the chip's compiler string to the
 * shared server helper. It shows any compiler messages in a dialog and then reads the returned
 * Intel HEX file through IntelHex. The String and command variants only throw. The static
 * readIHexFile is a separate Intel HEX parser that works on any Reader and fills a fixed
 * MAXBUFFER-sized image.
 */
package org.lorrotra.compiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.lorrotra.CodeDocument;
import org.lorrotra.Coder;
import org.lorrotra.common.Chips;
import org.lorrotra.common.CompilerResult;
import org.lorrotra.common.Debug;
import org.lorrotra.common.ErrorMessage;
import org.lorrotra.common.IntelHex;
import org.lorrotra.io.ICDFileUtil;
import org.lorrotra.io.ServerHelper;
import org.lorrotra.ui.CompilerMessageDialog;

public class RemoteCompiler implements Compiler {
 private int chipId = -1;
 private String chipCompilerString = null;
 private ServerHelper remoteHelper = null;
 
 public static final int MAXBUFFER = 32768;
 
 /**
  * The compiler string and server helper are derived once here; the private fields are never
  * reassigned afterwards.
  */
 public RemoteCompiler(int chipType) {
  this.chipId = chipType;
  this.chipCompilerString = Chips.getCompilerStringForChip(chipType);
  this.remoteHelper = ServerHelper.getDefaultServerHelper();
 }
 
 /**
  * Does no setup and always reports success.
  */
 public boolean initialize() {
   return true;
 }
 
 public byte[] compileProgram(File src) throws ErrorMessage {
  CompilerResult result = null;
  if (src == null) {
    throw new ErrorMessage(ErrorMessage.COMPILER_ERROR, "Invalid file selection");
  }
  
  try {
    // Server-side ErrorMessages are rethrown as CompilerException with the same error type and
    // line -1, since the server reports no line.
    result =  this.remoteHelper.compileFile(src.getPath(), ICDFileUtil.getType(src), this.chipCompilerString);
    Debug.printMessage(Debug.L4, "Compiled using command: \n" + ((result != null) ? result.getCommand() : null));
  } catch (ErrorMessage em) {
    throw new CompilerException(em.getErrorType(), -1, em.getMessage());
  }
  
  if (result == null) {
    throw new CompilerException(ErrorMessage.GENERAL_ERROR,
                                -1,
                                "General failure while compiling " +
                                src.getName());
  }
  
  byte[] ret = null;
  
  if (result.getMessageCount() > 0) {
    // The dialog is built before success is checked, so messages are shown for successful and
    // failed builds alike.
    CompilerMessageDialog cmd = new CompilerMessageDialog(Coder.getPrimaryFrame(), result, CodeDocument.getActiveDocument());
    cmd.setVisible(true);
  } 
  
  if (result.didSucceed()) {
  File resultFile = result.getResultFile();
  
  if (resultFile != null) {
    try {
      BufferedReader inData = new BufferedReader(ICDFileUtil.readFile(resultFile));
      IntelHex ihex = new IntelHex(inData);
      // The chip id is passed so the image is produced for the chip this compiler was built for.
      ret = ihex.getBytes(this.chipId);
      return ret;
      
    } catch (Exception ioe) {
      throw new ErrorMessage(ErrorMessage.COMPILER_ERROR,
                             "An exception occurred while reading " + resultFile.getName() + ": " + ioe.getMessage());
    }
  } else {
    // A successful build with no result file yields null, as does a failed build, so callers must
    // handle null.
    return null;
  }
  } else { // something went wrong.
    return null;
  }
 }
 
 public byte[] compileProgram(String source) throws ErrorMessage {
  throw new UnsupportedOperationException();
 }
 
 public byte[] compileCommand(String command) throws ErrorMessage {
  throw new ErrorMessage(ErrorMessage.COMPILER_ERROR, "Platform not supported.");
 }
    
 /**
  * Reads Intel HEX records into a 0xFF-filled image and returns the bytes below total at the
  * end-of-file record (type 1), so the array is one byte longer than the highest written address.
  */
 public static byte[] readIHexFile(Reader r) throws IOException {
  byte checksum = 0;
  // Unwritten addresses stay 0xFF, so gaps below the highest written address read as 0xFF in the
  // returned array.
  byte[] buffer = new byte[MAXBUFFER];
  char[] minibuff = new char[512];
  String str;
  int segmentAddr = 0, elAddr = 0;
  int j;
  int total = 0;
  Arrays.fill(buffer, (byte)0xFF);

  while (true) {
    // Whitespace between records, including line ends, is skipped before each ':' start code.
    char c = (char)r.read();
    if(Character.isWhitespace(c))
    continue;
    if(c!=':')
    throw new IOException("Expected : got " + c);
    // checksum is a byte, so the running sum wraps modulo 256 as each field is added.
    checksum = 0;
    str = (char)r.read() + "" + (char)r.read();
    int recordLen = Integer.parseInt(str,16);
    checksum += recordLen;
    str = (char)r.read() + "" + (char)r.read();
    checksum += Integer.parseInt(str,16);
    str += (char)r.read() + "" + (char)r.read();
    // The record address is offset by the segment base times 16 and the linear base shifted left
    // 16; both stay in effect and add together. For example, address 0x0100 after a type 2 record
    // of 0x0010 gives 0x0100 + 0x100 = 0x200.
    int recordAddr = (Integer.parseInt(str,16) + segmentAddr*16) + (elAddr << 16);
    // Only the low byte of the record's own address is added here; the high byte was added on the
    // line above.
    checksum += Integer.parseInt(str,16)&0xff;
    str = (char)r.read() + "" + (char)r.read();
    int recordType = Integer.parseInt(str,16);
    checksum += recordType;
    
    // bTooHigh is reset for every record; once a byte falls outside the buffer, the rest of that
    // record is still parsed and checksummed but not stored.
    boolean bTooHigh = false;
    
    switch(recordType) {
     case 0:
      // minibuff holds 512 chars, enough for the 255-byte maximum record length at two hex digits
      // each.
      r.read(minibuff, 0, recordLen*2);

      for(int i=0;i<recordLen*2;i+=2) {
        str = minibuff[i] + "" + minibuff[i+1];
        j = Integer.parseInt(str,16);
        byte b = (byte)j;
        try {
          if (!bTooHigh) {
            buffer[recordAddr+i/2] = b;
          }
        } catch (ArrayIndexOutOfBoundsException aioob) {
          System.err.println(recordAddr+i/2);
          bTooHigh = true;
        }
        checksum += b;
      }

      // total stays one past the highest end address of the in-range data records; for example, a
      // 16-byte record at 0x0200 raises it to 0x210.
      if (!bTooHigh && (recordAddr + recordLen) > total) {
        total = recordAddr + recordLen;
      }

      str = "" + (char)r.read() + "" + (char)r.read();
      int recordCksum = Integer.parseInt(str, 16);
      // A record is valid when the sum of its bytes plus the checksum byte is a multiple of 256.
      // For example, a sum of 0x1FD leaves checksum at -3, and a checksum byte of 0x03 gives 0.
      if(((checksum+recordCksum)%256)!=0) {
        throw new IOException("checksum = " + checksum + " vs " + recordCksum + " at address " + total);
      }
        
      continue;
      
     // The end-of-file record stops parsing, and any input after it is left unread.
     case 1:
      byte[] ret = new byte[total];
      System.arraycopy(buffer,0,ret,0,ret.length);
      return ret;

     // The data bytes are assembled big-endian into the segment base; for example, 12 34 gives
     // 0x1234, which moves later records by 0x12340.
     case 2:
      r.read(minibuff, 0, recordLen*2);
      segmentAddr = 0;
      
      for(int i=0;i<recordLen*2;i+=2) {
        str = minibuff[i] + "" + minibuff[i+1];
        segmentAddr <<= 8;
        segmentAddr |= Integer.parseInt(str,16);
        checksum += Integer.parseInt(str,16);
      }
      
      str = "" + (char)r.read() + "" + (char)r.read();
      recordCksum = Integer.parseInt(str,16);
      if(((checksum+recordCksum)%256)!=0) {
        throw new IOException("checksum = " + checksum + 
                                      " vs " + recordCksum);
      }
      
      continue;
      
     // The data bytes form the upper 16 address bits; for example, 00 01 places later records from
     // 0x10000.
     case 4:
      r.read(minibuff, 0 , recordLen*2);
      elAddr = 0;
  
      for (int i=0; i<recordLen*2; i+=2) {
        str = minibuff[i] + "" + minibuff[i+1];
        elAddr <<=8;
        elAddr |= Integer.parseInt(str,16);
        checksum += Integer.parseInt(str,16);
      }
      
      str = "" + (char)r.read() + "" + (char)r.read();
      recordCksum = Integer.parseInt(str, 16);
      if (((checksum+recordCksum)%256) != 0) {
        throw new IOException("checksum = " + checksum + 
                                      " vs " + recordCksum);
      }
      
      continue;
      
     default:
      // Unknown record types are reported and their data and checksum skipped.
      System.out.println("unknown type " + recordType);
      r.read(minibuff, 0, recordLen*2 + 2);
      break;
    }
  }
 }
 
}
