/*
 * Holds byte constants of the STK500 version 1 serial programming protocol: the sign-on text,
 * single-byte replies, command codes, parameter IDs and status flag bits. Nothing here sends or
 * parses data; callers build frames from these values. In that protocol a request is a command
 * byte, then its arguments, then Sync_CRC_EOP. A well-formed reply opens with Resp_STK_INSYNC and
 * ends with Resp_STK_OK or another status byte.
 */
package org.lorrotra.comm.stk500;

/**
 * Every member is a static final constant, so the class is used only through its static names.
 */
public class STK500 {
	
	/** Special String Response Received On Turning AVR On, 7 bytes */
	public static final byte STK_SIGN_ON_MESSAGE[]       = new byte[] { (byte)'A',(byte)'V',(byte)'R',(byte)' ',(byte)'S',(byte)'T',(byte)'K' };

	/**
	 * ******************************************** These Bytes are
	 * Hexidecimal Single Byte Responses *********************************
	 */
	public static final byte Resp_STK_OK                 = (byte)0x10; 
	/**
	 * Reply codes run from 0x10 to 0x19 and all fit in a positive signed byte, so they compare
	 * directly with a value read from the serial line.
	 */
	public static final byte Resp_STK_FAILED             = (byte)0x11; 
	public static final byte Resp_STK_UNKNOWN            = (byte)0x12; 
	public static final byte Resp_STK_NODEVICE           = (byte)0x13; 
	public static final byte Resp_STK_INSYNC             = (byte)0x14; 
	public static final byte Resp_STK_NOSYNC             = (byte)0x15; 

	/**
	 * These four codes carry the result of analog-to-digital and PWM requests, and their numbering
	 * continues straight on from the general replies.
	 */
	public static final byte Resp_ADC_CHANNEL_ERROR      = (byte)0x16; 
	public static final byte Resp_ADC_MEASURE_OK         = (byte)0x17; 
	public static final byte Resp_PWM_CHANNEL_ERROR      = (byte)0x18; 
	public static final byte Resp_PWM_ADJUST_OK          = (byte)0x19; 

	/** Synchronization @ End Of Packet Flag */
	public static final byte Sync_CRC_EOP  		         = (byte)0x20; 

	/**
	 * ******************************************** These Bytes are STK Command
	 * Bytes *********************************
	 */
	public static final byte Cmnd_STK_GET_SYNC           = (byte)0x30; 
	/**
	 * Commands are grouped by their high nibble: 0x3_ for sync and sign-on, 0x4_ for parameters
	 * and device setup, 0x5_ for mode, erase, address and universal commands, 0x6_ for programming
	 * and 0x7_ for reading. Each one is the first byte of a frame closed by Sync_CRC_EOP.
	 */
	public static final byte Cmnd_STK_GET_SIGN_ON        = (byte)0x31; 
	public static final byte Cmnd_STK_SET_PARAMETER      = (byte)0x40; 
	public static final byte Cmnd_STK_GET_PARAMETER      = (byte)0x41; 
	public static final byte Cmnd_STK_SET_DEVICE         = (byte)0x42; 
	public static final byte Cmnd_STK_SET_DEVICE_EXT     = (byte)0x45; 
	public static final byte Cmnd_STK_ENTER_PROGMODE     = (byte)0x50; 
	public static final byte Cmnd_STK_LEAVE_PROGMODE     = (byte)0x51; 
	public static final byte Cmnd_STK_CHIP_ERASE         = (byte)0x52; 
	public static final byte Cmnd_STK_CHECK_AUTOINC      = (byte)0x53; 
	/**
	 * In the protocol the load-address command takes a 16-bit address, low byte first, and later
	 * page reads and writes start from that address.
	 */
	public static final byte Cmnd_STK_LOAD_ADDRESS       = (byte)0x55; 
	public static final byte Cmnd_STK_UNIVERSAL          = (byte)0x56; 
	public static final byte Cmnd_STK_UNIVERSAL_MULTI    = (byte)0x57; 
	public static final byte Cmnd_STK_PROG_FLASH         = (byte)0x60; 
	public static final byte Cmnd_STK_PROG_DATA          = (byte)0x61; 
	public static final byte Cmnd_STK_PROG_FUSE          = (byte)0x62; 
	public static final byte Cmnd_STK_PROG_LOCK          = (byte)0x63; 
	/**
	 * In the protocol a page write or read is followed by a two-byte length, high byte first, and
	 * a memory-type letter: 'F' for flash or 'E' for EEPROM.
	 */
	public static final byte Cmnd_STK_PROG_PAGE          = (byte)0x64; 
	public static final byte Cmnd_STK_PROG_FUSE_EXT      = (byte)0x65; 
	public static final byte Cmnd_STK_READ_FLASH         = (byte)0x70; 
	public static final byte Cmnd_STK_READ_DATA          = (byte)0x71; 
	public static final byte Cmnd_STK_READ_FUSE          = (byte)0x72; 
	public static final byte Cmnd_STK_READ_LOCK          = (byte)0x73; 
	public static final byte Cmnd_STK_READ_PAGE          = (byte)0x74; 
	public static final byte Cmnd_STK_READ_SIGN          = (byte)0x75; 
	public static final byte Cmnd_STK_READ_OSCCAL        = (byte)0x76; 
	public static final byte Cmnd_STK_READ_FUSE_EXT      = (byte)0x77; 
	public static final byte Cmnd_STK_READ_OSCCAL_EXT    = (byte)0x78; 

	/**
	 * ******************************************** These Bytes Are STK Parameter
	 * Bytes *********************************
	 */
	public static final byte Parm_STK_HW_VER             = (byte)0x80; 
	/**
	 * Parameter IDs are 0x80 and above, so the (byte) casts make them negative in Java. Compare
	 * them as bytes, or mask an int read from a stream with 0xFF first; otherwise 0x80 read as 128
	 * will not equal this constant, which is -128.
	 */
	public static final byte Parm_STK_SW_MAJOR           = (byte)0x81; 
	public static final byte Parm_STK_SW_MINOR           = (byte)0x82; 
	public static final byte Parm_STK_LEDS               = (byte)0x83; 
	public static final byte Parm_STK_VTARGET            = (byte)0x84; 
	public static final byte Parm_STK_VADJUST            = (byte)0x85; 
	public static final byte Parm_STK_OSC_PSCALE         = (byte)0x86; 
	public static final byte Parm_STK_OSC_CMATCH         = (byte)0x87; 
	public static final byte Parm_STK_RESET_DURATION     = (byte)0x88; 
	public static final byte Parm_STK_SCK_DURATION       = (byte)0x89; 
	/**
	 * The IDs jump from 0x89 to 0x90, and no parameter uses the values in between.
	 */
	public static final byte Parm_STK_BUFSIZEL           = (byte)0x90; 
	public static final byte Parm_STK_BUFSIZEH           = (byte)0x91; 
	public static final byte Parm_STK_DEVICE             = (byte)0x92; 
	public static final byte Parm_STK_PROGMODE           = (byte)0x93; 
	public static final byte Parm_STK_PARAMODE           = (byte)0x94; 
	public static final byte Parm_STK_POLLING            = (byte)0x95; 
	public static final byte Parm_STK_SELFTIMED          = (byte)0x96; 

	/**
	 * ******************************************** These are STK Status Flags
	 * *********************************
	 */
	public static final byte Stat_STK_INSYNC             = (byte)0x01; 
	/**
	 * Each status flag is a single bit, one per power of two, so a status byte can hold several at
	 * once and each flag is tested with a bitwise AND. 0x80 is negative as a Java byte, so mask
	 * with 0xFF when widening to int.
	 */
	public static final byte Stat_STK_PROGMODE           = (byte)0x02; 
	public static final byte Stat_STK_STANDALONE         = (byte)0x04; 
	public static final byte Stat_STK_RESET              = (byte)0x08; 
	public static final byte Stat_STK_PROGRAM            = (byte)0x10; 
	public static final byte Stat_STK_LEDG               = (byte)0x20; 
	public static final byte Stat_STK_LEDR               = (byte)0x40; 
	public static final byte Stat_STK_LEDBLINK           = (byte)0x80; 
}
