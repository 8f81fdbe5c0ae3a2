/*
 * Checked HPDException subtype raised by Invalidator operations; its constructors pass the message
 * and cause straight to the parent.
 */
package com.garderen.hpd.api;

public class DependencyMgrException extends HPDException
{
  public DependencyMgrException()
  {
  }

  public DependencyMgrException(String msg)
  {
    super(msg);
  }

  public DependencyMgrException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public DependencyMgrException(Throwable cause)
  {
    super(cause);
  }
}
