package org.lorrotra.common.ihex;

/**
 * Encapsulates a single intel hex record. An Intel hex record is defined
 * as follows: <pre>
 * ---------------------------------------------------------------------
 * : LL AAAA TT DDdd..dd CC
 * ---------------------------------------------------------------------
 * 
 * LL - The record length is the number of data (DD) bytes in the record.
 * 
 * AAAA - The address field is the address in the target from which to read
 * or write data
 * 
 * TT - The record type indicates the type of an Intel Hex Record. Supported
 * record types are:
 *      TT   Record Type    Description
 *      --   -----------    -----------------------------------------
 *      00   Data Record    Contains memory data/instructions to program
 *      01   EOF            Marks the end of the file
 *      02   ESA            Extended segment address, used to specify offset
 *                          for segmented memory devices
 *      04   ELA            Extended linear address, used to specify the
 *                          upper 16 bits of a 32bit address
 * 
 * DD - The data field is the data contained in the hex file
 * 
 * CC - The checksum is the 2's complement of the low byte of the sum of
 * the length, both address bytes, the type and every data byte.
 * </pre>
 */

public class IntelHexRecord {

    /**
     * Record type specifier for data
     */
    public static final byte RECORD_DATA = 0x00;

    /**
     * Record type specifier for end-of-file
     */
    public static final byte RECORD_EOF = 0x01;

    /**
     * Record type specifier for extended segment address
     */
    public static final byte RECORD_ESA = 0x02;

    /**
     * Record type specifier for extended linear address
     */
    public static final byte RECORD_ELA = 0x04;

    /**
     * Address in target at which to read or write data
     *
     */
    private int address = -1;

    /**
     * Type of record specifier
     */
    private byte type = -1;

    /**
     * Checksum for integrity verification
     */
    private byte checksum = -1;

    /**
     * Payload data
     */
    private byte[] data = null;

    /**
     * Length of the payload in the record
     */
    private byte dataLength = -1;

    /**
     * String representation of the record
     */
    private String stringRep = null;

    /**
     * Constructs a record based on raw/unprocessed data
     * (e.g. as obtained from an Intel hex file). Validates the type,
     * address, data and checksum; a null payload is treated as empty.
     *
     * @param len the length of the data portion of the record
     * @param addr the address at which to write the record payload
     * @param recType the type of record (data, extended address, eof etc)
     * @param aData the raw data package without address or checksum
     * @param chksum the checksum read in from the string
     * @throws UnsupportedOperationException if any field is invalid
     */
	public IntelHexRecord(byte len, int addr, byte recType, byte[] aData, byte chksum) {
		// Type is validated first because the address and data checks below branch on it; an
		// unknown type throws before any other field is read.
		if (validateType(recType))
			type = recType;
		else
			throw new UnsupportedOperationException("Invalid record type");

		// Each check throws at the first bad field, so a record object only ever exists with every
		// field consistent with its type.
		if (validateAddress(recType,addr))
			address=addr;
		else
			throw new UnsupportedOperationException("Invalid address");

		// A null payload becomes an empty array with length 0, whatever len was passed, so the
		// checks below and getData never see null.
		if (aData == null) {
			aData = new byte[0];
			len = 0;
		}

		// The payload array is stored as given, not copied; getData is what hands out copies.
		if (validateData(recType,aData,len)) {
			data = aData;
			dataLength = len;
		} else
			throw new UnsupportedOperationException("Invalid data format");

		// validate checksum
		if (validateChecksum(len,addr,type,aData,chksum))
			checksum = chksum;
		else
			throw new UnsupportedOperationException("Invalid checksum");
    }

    /**
     * Validates the address  of the record based on the rules for the record's type
     *
     * @param recordType the type of the record
     * @param address the address to validate
     * @return true if the address is valid for the record type
     */
    protected boolean validateAddress(byte recordType, int address) {
        switch (recordType) {
            case RECORD_DATA:
                // Data and EOF addresses must fit in 16 bits; a negative int also passes this
                // check.
                return (address <= 0xFFFF);
            case RECORD_EOF:
                return (address <= 0xFFFF);

                // extended address records must have a zero address (since any subsequent
                // addressed records are an offset from the extended address)
            case RECORD_ELA:
            case RECORD_ESA:
                // Extended address records carry their value in the data bytes, so the address
                // field must be zero.
                return (address == 0);
            default:
                return false;
        }
    }

    /**
     * Validates the type of the record
     * @return true if the record type is supported
     */
    protected boolean validateType(byte recordType) {
        switch (recordType) {
            case RECORD_DATA:
            case RECORD_EOF:
            case RECORD_ESA:
            case RECORD_ELA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Validates the data field of the record using rules defined for each type
     * of the record. The payload must match the given length; data records
     * accept any payload, EOF records must be empty and extended address
     * records must hold exactly 2 bytes.
     * @param rectype the type of the record
     * @param data the record's payload
     * @param len the length of the payload as indicated in the record's header
     * @return true if the data is valid
     */
    protected boolean validateData(byte rectype, byte[] data, byte len) {
        // data length mismatch
        if (data.length != (len & 0xFF)) {
            // A length byte that disagrees with the actual array length always fails, whatever the
            // type.
            return false;
        }

        switch (rectype) {
            case RECORD_DATA: // protected by the length check already
                return true;
            case RECORD_EOF: // eof has no data
                return (len == 0);
            case RECORD_ELA: // ELA records must have 2 bytes representing the
            case RECORD_ESA: // high 2-bytes of the address (ret'd by read method)
                // Extended address payloads are exactly two bytes, the high part of the address.
                return (len == 2);
            default:
                return false;
        }
    }

    /**
     * Validates the checksum for this record.  The checksum is calculated
     * for this record by adding the length, the type, the address (byte by
     * byte) and the data.  The 2's complement of this sum yields the
     * 2 digit checksum.
     */
	protected boolean validateChecksum(byte len, int addr, byte type, byte[] data, byte chksum) {
		// Summing in an int is fine because only the low byte of the result is compared; signed
		// bytes still give the same low byte.
		int iChksum = len;
		byte bChksum = 0;

		// add the type to the checksum
		iChksum += type;

		// add the address to the checksum
		iChksum += (addr & 0xFF); // low byte first
		// Only the two low address bytes count, matching the four hex digits in the record.
		iChksum += ((addr >> 8) & 0xFF); // high byte last

		// add the data, pack the bytes
		int i = (len & 0xFF) - 1;
		// The loop runs from the last data byte down to index 0; with len 0 it adds nothing. The
		// length is read unsigned, so records of 0x80 or more bytes are summed too.
		while (i >= 0) { // add all the data
			iChksum += data[i];
			i--;
		}
		// Two's complement of the sum, truncated to a byte. Example: len 2, type 4, address 0,
		// data 00 01 gives a sum of 7, and the checksum is 0xF9.
		bChksum = (byte) (~iChksum + 1);

		// Both sides are signed bytes, so 0xF9 read from a file matches as -7.
		return bChksum == chksum;
	}

    /**
     * Returns the address in the intel hex record
     *
     * @return the address of the record
     */
    public int getAddress() {
        return address;
    }

    /**
     * Returns the type of the record
     * @return the type of the record
     */
    public byte getType() {
        return type;
    }

    /**
     * Returns the length of the payload
     * @return the length of the payload (in bytes)
     */
    public byte getLength() {
        return dataLength;
    }

    /**
     * Returns the payload data of the record. Changes to the data returned
     * by this method are <i>not</i> mirrored into the record content.
     *
     * @return the data contained in the record
     */
    public byte[] getData() {
        // A copy is returned, so callers cannot change the stored payload.
        return data.clone();
    }

    /**
     * Returns the checksum of the record.
     *
     * @return the checksum of the record
     */
    public byte getChecksum() {
        return checksum;
    }

    /**
     * Checks if the record is the last record in the file
     *
     * @return true if this this the last record
     */
    public boolean isTerminator() {
        return getType() == RECORD_EOF;
    }

    /**
     * Converts the record into a Intel hex formatted string, terminated by
     * a line feed
     *
     * @return this record as a string
     */
    public String toString() {
        // The string is built once and cached; the fields cannot change after construction, so the
        // cached value stays valid.
        if (stringRep == null) {
            StringBuffer recStr = new StringBuffer(":");
            // A negative byte makes toHexString give eight digits, such as ffffff80; padField
            // keeps the last two, giving 80.
            recStr.append(padField(Integer.toHexString(getLength()), '0', 2));
            recStr.append(padField(Integer.toHexString(getAddress()), '0', 4));
            recStr.append(padField(Integer.toHexString(getType()), '0', 2));

            // add data field, as hex string
            byte[] dataField = getData();
            // Each data byte becomes exactly two uppercase hex digits, in the order stored.
            for (int i = 0; i < dataField.length; i++)
                recStr.append(padField(Integer.toHexString(dataField[i]), '0', 2));

            // add checksum field
            recStr.append(padField(Integer.toHexString(getChecksum()), '0', 2));

            // add line terminator
            recStr.append(RECORD_TERMINATOR);

            // cache string rep
            stringRep = recStr.toString();
        }

        return stringRep;
    }

    /**
     * Converts the supplied string to upper case and brings it to the
     * specified length. If the string is longer than or equal to len, only
     * its last len characters are returned. If it is shorter, the pad
     * character is prepended until it reaches len.
     * @param input String to pad
     * @param pad the padding character
     * @param len the resulting length
     *
     * @return the input string padded or truncated to the specified length
     */
    public static String padField(String input, char pad, int len) {
        // force upper-case
        input = input.toUpperCase();

        // automatically chop length
        if (input.length() >= len)
            return input.substring(input.length() - len);

        // never reached, covered by the check above
        if(input.length() == len) {
            // This branch is never reached, because the check above already returns when the
            // length is equal.
            return input;
        }

        // pad the string accordingly
        StringBuffer padBuf = new StringBuffer(len); // make padding as big as the len field
        // From here on, len counts only the pad characters still needed. Example: "A" with len 2
        // gets one '0', giving "0A".
        len -= input.length(); // subtract for the input field
        for (int i = 0; i < len; i++)
            padBuf.append(pad); // append up to 'len' padding params
        padBuf.append(input); // append the input into the padding

        return padBuf.toString();
    }

	    /**
	     * Character terminating each record's string representation
	     */
	    public static final char RECORD_TERMINATOR = '\n';
}
