/*
 * Sorted set of dependencies that can mark members critical and report those critical members. It
 * also yields a byte signature and a hex signature, and carries a must-record flag.
 */
package com.garderen.hpd.api;

import java.util.Set;
import java.util.SortedSet;

public abstract interface DependencySet<E>extends SortedSet<E>
{
  public abstract boolean makeCritical(E name);

  public abstract boolean isCritical(E name);

  public abstract byte[] getSignature();

  public abstract String getHexSignature();

  public abstract Set getCriticalDependencies();

  public abstract void mustRecord(boolean mustRecord);

  public abstract boolean isMustRecord();
}
