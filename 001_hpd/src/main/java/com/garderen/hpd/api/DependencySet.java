package com.garderen.hpd.api;

import java.util.Set;
import java.util.SortedSet;

/**
 * The type parameter is named DependencyName and shadows the class of that name inside this
 * interface.
 */
public abstract interface DependencySet<DependencyName>extends SortedSet<DependencyName>
{
  public abstract boolean makeCritical(DependencyName name);

  public abstract boolean isCritical(DependencyName name);

  public abstract byte[] getSignature();

  public abstract String getHexSignature();

  public abstract Set getCriticalDependencies();

  public abstract void mustRecord(boolean mustRecord);

  public abstract boolean isMustRecord();
}
