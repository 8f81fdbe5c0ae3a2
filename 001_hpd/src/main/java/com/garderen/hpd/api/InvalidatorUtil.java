package com.garderen.hpd.api;

import com.garderen.hpd.HPD;

/**
 * Gives the invalidator of the context that HPD uses: the dependencyMgr bean.
 */
public class InvalidatorUtil
{
  public static Invalidator getInvalidator()
  {
    return HPD.getDependencyMgr();
  }
}
