/*
 * Wraps a stream and returns every byte bitwise inverted, so 0x00 reads as 0xFF and 0x5A as 0xA5.
 */
package com.telranix.api;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * NOT PUBLIC API.
 *
 */
class DecryptionInputStream extends FilterInputStream {

  public DecryptionInputStream(InputStream inputStream) {

    super(inputStream);
  }

  @Override
  public int read() throws IOException {

    int valueInt = super.read();

    // End of stream is passed through before inverting, since ~(-1) & 0xFF would turn -1 into a
    // valid 0 byte.
    if (valueInt == -1) {
      return valueInt;
    }

    valueInt = ~valueInt & 0xFF;

    return valueInt;

  }

  @Override
  public int read(byte[] bytes) throws IOException {

    // Delegates to the three-argument read, so the inversion happens there.
    return read(bytes, 0, bytes.length);

  }

  @Override
  public int read(byte[] bytes, int startIndex, int length) throws IOException {

    int returnValue = super.read(bytes, startIndex, length);

    for (int i = startIndex; i < startIndex + length; i++) {
      bytes[i] = (byte) ~bytes[i];
    }

    return returnValue;

  }

}
