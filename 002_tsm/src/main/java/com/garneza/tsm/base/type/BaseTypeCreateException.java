/*
 * Error that BaseTypeFactory raises when text cannot become a typed value, usually wrapping the
 * underlying parse or lookup failure as its cause.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.base.exception.TsmException;

public class BaseTypeCreateException extends TsmException {
  
  private static final long serialVersionUID = 1L;
  
  public BaseTypeCreateException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public BaseTypeCreateException(String message) {
    super(message);
  }
  
  public BaseTypeCreateException(Throwable cause) {
    super(cause);
  }
  
}
