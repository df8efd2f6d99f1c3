package org.lorrotra.ui.filechooser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.lorrotra.common.Debug;

public class WindowsLnkParser {

	private boolean is_dir;
	private String real_file;

	public WindowsLnkParser( File f ) throws Exception {
		parse(f);
	}

	public boolean isDirectory() {
		return is_dir;
	}

	public String getRealFilename() {
		return real_file;
	}

	/**
	 * Reads the whole file into memory, then reads fixed offsets with no length checks, so a file
	 * shorter than the offsets used throws ArrayIndexOutOfBoundsException.
	 */
	private void parse( File f ) throws Exception {
		FileInputStream fin = new FileInputStream(f);
		ByteArrayOutputStream  bout = new ByteArrayOutputStream();

		byte[] buff = new byte[256];
		while (true) {
			int n = fin.read(buff);
			if (n == -1) {
				break;
			}
			bout.write(buff,0,n);
		}
		fin.close();

		byte[] link = bout.toByteArray();

		// get the flags byte
		byte flags = link[0x14];

		// get the file attributes byte
		final int file_atts_offset = 0x18;
		byte file_atts = link[file_atts_offset];
		byte is_dir_mask = (byte)0x10;
		// Bytes are signed in Java, but 0x10 masks to a positive value, so "> 0" holds exactly
		// when bit 4 of the attributes byte is set.
		if ((file_atts & is_dir_mask) > 0) {
			is_dir = true;
		} else {
			is_dir = false;
		}

		// if the shell settings are present, skip them
		final int shell_offset = 0x4c;
		int shell_len = 0;
		if ((flags & 0x01) > 0) {
			// The two-byte length is little-endian and does not count its own two bytes, hence the
			// +2; for example, 0x0014 skips 22 bytes.
			shell_len = bytes2short(link,shell_offset) + 2;
		}

		// get to the file settings
		int file_start = shell_offset + shell_len;

		// get the local system path
		// The offset is read unsigned and little-endian, so values of 0x80 and more are kept.
		int local_sys_off = bytes2short(link, file_start + 0x10) + file_start;
		real_file = getNullDelimitedString(link,local_sys_off);
		Debug.printMessage(Debug.L3,"Got real name '"+real_file+"'");
	}

	/**
	 * Reads bytes from off up to the first zero and decodes them with the platform charset; with
	 * no zero byte it runs off the array and throws.
	 */
	private static String getNullDelimitedString( byte[] bytes, int off ) {
		int len = 0;
		// count bytes until the null character (0)
		while (true) {
			if (bytes[off+len] == 0) {
				break;
			}
			len++;
		}
		return new String(bytes,off,len);
	}

	/** Returns an integer from two bytes at the given offset in the byte array. */
	private static int bytes2short( byte[] bytes, int off ) {
			return
				(bytes[off] & 0xff)
				| ((bytes[off+1] & 0xff) << 8);
	}

}
