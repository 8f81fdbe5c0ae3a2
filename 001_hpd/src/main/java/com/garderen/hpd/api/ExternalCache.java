/*
 * Outside cache hook: expire a collection of items, or list the count most recently used entries.
 */
package com.garderen.hpd.api;

import java.util.Collection;

public abstract interface ExternalCache
{
  public abstract void expireFromCache(Collection items)
    throws HPDException;

  public abstract Collection getMRUList(int count)
    throws HPDException;
}
