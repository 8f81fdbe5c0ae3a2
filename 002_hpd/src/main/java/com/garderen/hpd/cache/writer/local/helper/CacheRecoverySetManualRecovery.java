package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.writer.local.CacheRecoveryAction;
import com.garderen.hpd.cache.writer.local.CacheWriterMBean;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class represents the action to take on cache damage, which is
 * setting the cache manager to OFFLINE
 */
public final class CacheRecoverySetManualRecovery implements CacheRecoveryAction
{
  /**
   * logger
   */
  private static final Logger log = Logger.getLogger(CacheRecoverySetManualRecovery.class);

  /**
   * CacheRecoverySetManualRecovery
   */
  public CacheRecoverySetManualRecovery()
  {
  }

  /**
   * run the cache recovery logic for this cache manager daemon
   * @param    cacheMgrName  name of the cache manager daemon
   * @param    cacheMgrMBean  cache manager daemon MBean
   * @param    cacheRoot cache root directory 
   * @return   status to set to 
   * @throws   CacheMgrException failure in running cache recovery
   */
  public Status execute(String cacheMgrName, CacheWriterMBean cacheMgrMBean,
                        File cacheRoot)
    throws CacheMgrException
  {
    // The arguments are ignored, and nothing on disk is touched here.
    if (log.isInfoEnabled())
    {
      log.info("cache recovery action: taking " + cacheMgrName +
               " OFFLINE to allow manual cache recovery");
    }

    // OFFLINE is not ONLINE, so CacheRecoveryThread leaves the recovery marker file in place and
    // only stores this status. The marker must then be handled outside this action.
    return StandardStatus.OFFLINE();
  }
}
