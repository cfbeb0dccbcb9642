/*
 * Checked exception raised when compression data cannot be loaded or parsed; constructors mirror
 * Exception's.
 */
package com.telranix.api;

public class CompressionException extends Exception {

  public CompressionException(String message, Exception ex) {
    super(message, ex);
  }

  public CompressionException(Exception ex) {
    super(ex);
  }

  public CompressionException(String message) {
    super(message);
  }

  public CompressionException() {
    super();
  }
}
