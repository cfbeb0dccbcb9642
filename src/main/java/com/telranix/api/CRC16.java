/*
 * Computes a 16-bit CRC of a string's encoded bytes or of a byte array, with both string forms
 * funnelling into the byte form.
 */
package com.telranix.api;

import java.io.UnsupportedEncodingException;

class CRC16 {

  private CRC16() {
  }

  static int crc16(String input) {
    return crc16(input, "UTF-8");
  }

  static int crc16(String input, String charset) {

    try {
      return crc16(input.getBytes(charset));
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name surfaces as an unchecked exception instead of a checked one.
      throw new RuntimeException(charset + " unsupported", e);
    }
  }

  @SuppressWarnings({"PMD.NcssMethodCount"})
  static int crc16(byte[] input) {

    // Starts at 0xFFFF, so an empty input returns 65535.
    int crc = 0xFFFF;

    for (int x = 0; x < input.length; x++) {
      crc = (crc >>> 8 | crc << 8) & 0xffff;
      crc ^= input[x] & 0xff;
      crc ^= (crc & 0xff) >> 4;
      crc ^= (crc << 12) & 0xffff;
      crc ^= ((crc & 0xff) << 5) & 0xffff;
    }

    crc &= 0xffff;

    return crc;

  }

}
