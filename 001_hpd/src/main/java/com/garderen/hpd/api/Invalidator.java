/*
 * Invalidation operations on cached content: by dependency name for update or delete (the delete
 * optionally forced), and by page. Set-level calls are keyed by a string id: a query over scopes
 * and names returns a String, and retrieval and finalizing each take an id.
 */
package com.garderen.hpd.api;

import java.util.Set;

public abstract interface Invalidator
{
  public abstract void invalidateForUpdate(DependencyName name)
    throws DependencyMgrException;

  public abstract void invalidateForDelete(DependencyName name)
    throws DependencyMgrException;

  public abstract void invalidateForDelete(DependencyName name, boolean force)
    throws DependencyMgrException;

  public abstract String querySetLevelInvalidations(String id, Set<String> scopes, Set<String> names)
    throws DependencyMgrException;

  public abstract Set retrieveSetsInvalidated(String id)
    throws DependencyMgrException;

  public abstract int finalizeSetLevelInvalidation(String id)
    throws DependencyMgrException;

  public abstract void invalidatePageForUpdate(String page)
    throws HPDException;

  public abstract void invalidatePageForDelete(String page)
    throws HPDException;

  public abstract Set<String> getScopes();
}
