/*
 * Root checked exception of this API; each constructor forwards its message and cause to
 * Exception.
 */
package com.garderen.hpd.api;

public class HPDException extends Exception
{
  public HPDException()
  {
  }

  public HPDException(String msg)
  {
    super(msg);
  }

  public HPDException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public HPDException(Throwable cause)
  {
    super(cause);
  }
}
