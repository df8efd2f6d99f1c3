package org.lorrotra.common;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IntelHexTest {
   /** One data record of the given bytes at the given address. */
   private static String record(int address, byte[] data) {
      // The checksum covers the length byte, both address bytes and the data, and record type 00
      // adds nothing. The end record ":00000001FF" shows the rule: its sum is 1, and -1 & 0xff
      // gives FF.
      int sum = data.length + (address >> 8) + (address & 0xff);
      StringBuilder sb = new StringBuilder(String.format(":%02X%04X00", data.length, address));
      // %02X prints a negative byte as unsigned, so (byte) 200 becomes C8. Adding it as -56 leaves
      // the low byte of the sum unchanged.
      for (byte b : data) { sb.append(String.format("%02X", b)); sum += b; }
      return sb.append(String.format("%02X\n", -sum & 0xff)).toString();
   }

   private static byte[] data(int length, int first) {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++) data[i] = (byte) (first + i);
      return data;
   }

   @Test
   public void readsRecordsOfMoreThan127Bytes() {
      byte[] data = data(200, 1);
      // A length of 200 would be negative as a signed byte, so this catches sign errors when the
      // length is read. The end record counts as the second record.
      IntelHex hex = new IntelHex(record(0, data) + ":00000001FF\n");
      assertEquals(2, hex.getRecordCount());
      // the PIC layout: address, length, the data and a filler byte
      byte[] pic = hex.getBytes(2);
      assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 200}, Arrays.copyOf(pic, 5));
      assertArrayEquals(data, Arrays.copyOfRange(pic, 5, 205));
      // 5 header bytes, 200 data bytes and 1 filler byte make 206.
      assertEquals(206, pic.length);
   }

   @Test
   public void placesPagesAtTheRecordsAddresses() {
      // a first record off the page boundary, a gap inside the page, then a jump to the third page
      byte[] pages = new IntelHex(record(0x10, data(16, 1)) + record(0x40, data(16, 0x41))
            + record(0x100, data(16, 0x81)) + ":00000001FF\n").getBytes(0);
      // A two-byte big-endian address and a two-byte length. The page starts at 0, below the first
      // record, and its length 0x50 ends at the last byte written (0x40 + 16).
      assertArrayEquals(new byte[] {0, 0, 0, 0x50}, Arrays.copyOf(pages, 4));
      // Bytes that no record covers read as 0xff.
      assertEquals((byte) 0xff, pages[4 + 0x0f]);
      assertEquals(1, pages[4 + 0x10]);
      assertEquals((byte) 0xff, pages[4 + 0x20]);
      assertEquals(0x41, pages[4 + 0x40]);
      assertArrayEquals(new byte[] {1, 0, 0, 0x10, (byte) 0x81}, Arrays.copyOfRange(pages, 4 + 0x50, 4 + 0x55));
      // The page lengths leave no padding after the last record of each page: 0x54 + 0x14 bytes.
      assertEquals(4 + 0x50 + 4 + 0x10, pages.length);
   }
}
