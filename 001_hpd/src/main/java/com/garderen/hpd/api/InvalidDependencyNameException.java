/*
 * Checked exception thrown by DependencyName.validate when a scope or id is null or too long, or
 * when the scope contains '#'.
 */
package com.garderen.hpd.api;

public class InvalidDependencyNameException extends HPDException
{
  public InvalidDependencyNameException()
  {
  }

  public InvalidDependencyNameException(String msg)
  {
    super(msg);
  }

  public InvalidDependencyNameException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public InvalidDependencyNameException(Throwable cause)
  {
    super(cause);
  }
}
