/*
 * Unchecked exception that carries another throwable's message and keeps that throwable for
 * getWrappedException.
 */
package com.fenvedex.protocol.client;

public class WrappedException extends RuntimeException {
  private Throwable cause;
  
  public WrappedException(Throwable e) {
    super(e.getMessage());
    cause = e;
  }
  
  public Throwable getWrappedException() {
    return cause;
  }
}
