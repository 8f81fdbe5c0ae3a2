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
 * to do nothing
 */
public final class CacheRecoveryNoAction implements CacheRecoveryAction
{
  /**
   * logger
   */
  private static final Logger log = Logger.getLogger(CacheRecoveryNoAction.class);

  /**
   * CacheRecoveryNoAction
   */
  public CacheRecoveryNoAction()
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
    // All three arguments are ignored; this action repairs nothing and only logs.
    if (log.isInfoEnabled())
    {
      log.info("cache recovery action: " + cacheMgrName +
               " takes no recovery action and backs to ONLINE");
    }

    // ONLINE makes CacheRecoveryThread delete the recovery marker file and put the cache manager
    // back in service with the cache as it stands.
    return StandardStatus.ONLINE();
  }
}
