package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.writer.local.CacheRecoveryAction;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.cache.writer.local.CacheWriterMBean;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class represents the thread which calls the configured CacheRecoveryAction
 * on a cache manager daemon    
 */
public final class CacheRecoveryThread implements Runnable
{
  /**
   * logger for this class
   */
  private static final Logger log = Logger.getLogger(CacheRecoveryThread.class);

  /**
   * cache recovery marker file wait time 
   */
  private static final long WAIT_TIME = 10000;
  
  /**
   * cache recovery thread lock semaphore
   */
  private Semaphore cacheRecoveryThreadLock;
  
  /**
   * cache recovery status initialized signal
   */
  private Semaphore cacheRecoveryStatusInitialized;
  
  /**
   * cache manager daemon MBean
   */
  private CacheWriterMBean cacheWriterMBean;
  
  /**
   * cache manager bean
   */
  private CacheManagerConfigInfo cacheMgrInfo;
  /**
   * cache writer db store
   */
  private CacheWriterDBStore dbStore = null;  
  
  /**
   * cache root directory
   */
  private File cacheRoot;

  /**
   * cache recovery action class name
   */
  private String cacheRecoveryClassName;
  
  /**
   * <code>CacheRecoveryAction</code> object for the specified cache recovery action class name
   */
  private CacheRecoveryAction cacheRecoveryAction;

  /**
   * default cache recovery action: take no action
   */
  public static final String DEFAULT_CACHE_RECOVERY_ACTION = CacheRecoveryNoAction.class.getName();

  /**
   * CacheRecoveryThread
   * @param    cacheRecoveryThreadLock cache recovery thread lock
   * @param    cacheRecoveryStatusInitialized cache recovery status initialized latch
   * @param    cacheWriterMBean  cache manager MBean
   * @param    cacheMgrInfo  cache manager info
   * @param    dbStore   cacheWriterDBStore
   * @throws CacheMgrException cache root unreachable or recovery action class not loadable
   */
  public CacheRecoveryThread(Semaphore cacheRecoveryThreadLock,
                             Semaphore cacheRecoveryStatusInitialized,
                             CacheWriterMBean cacheWriterMBean,
                             CacheManagerConfigInfo cacheMgrInfo,
                             CacheWriterDBStore dbStore)
    throws CacheMgrException
  {
    this.cacheRecoveryThreadLock = cacheRecoveryThreadLock;
    this.cacheRecoveryStatusInitialized = cacheRecoveryStatusInitialized;
    this.cacheWriterMBean = cacheWriterMBean;
    this.cacheMgrInfo = cacheMgrInfo;
    this.dbStore = dbStore;
    CacheConfigInfo cacheConfigInfo = cacheMgrInfo.getCache();
    try
    {
      // Any failure resolving the root, checked or unchecked, is rethrown as CacheMgrException.
      this.cacheRoot = cacheMgrInfo.getCacheRootFile();
    }
    catch (Exception e)
    {
      throw new CacheMgrException("failed to reach cache root: " + e.getMessage(), e);
    }

    // set cache recovery action class name
    try 
    {
      cacheRecoveryClassName = cacheConfigInfo.getCacheRecoveryClassName();
      // A missing class name falls back to CacheRecoveryNoAction. By default, damage is then only
      // logged and the cache goes back ONLINE.
      if (cacheRecoveryClassName == null)
      {
        cacheRecoveryClassName = DEFAULT_CACHE_RECOVERY_ACTION;
      }
      
      // The class needs a public no-argument constructor and must implement CacheRecoveryAction. A
      // failed cast is also caught below and reported with the same "not found" message.
      Class clz = Class.forName(cacheRecoveryClassName);
      cacheRecoveryAction = (CacheRecoveryAction)clz.newInstance();
    }
    catch (Exception e)
    {
      throw new CacheMgrException("cache recovery action class not found: " +
                                  e.getMessage(), e);
    }
  }

  /**
   * run
   */
  public void run()
  {
    // Ensures cacheRecoveryStatusInitialized is released exactly once per run. That happens on the
    // first status written in the loop, or otherwise in the outer finally.
    boolean statusInitialized = false;
    String cacheMgrName = this.cacheMgrInfo.getName();

    log.info("starts CacheRecoveryThread");
    
    try
    {
      // check for presence of the recovery marker file
      File ripFile = new File(cacheRoot, Location.RECOVERY_IN_PROGRESS_FILE_RELATIVE_PATH);

      FileOutputStream ripFileOutputStream = null;
      FileLock ripFileLock = null;
      // If the marker is absent at start, no status is written and the thread only releases its
      // semaphores. Each pass that fails to get the lock sleeps WAIT_TIME (10 s) and checks again.
      while (ripFile.exists())
      {
        try
        {
          // try to lock the recovery marker file
          try
          {
            // note: 'open' for write only, if doesn't exist can't be opened by
            // FileOutputStream (instead of FileReader)
            ripFileOutputStream = new FileOutputStream(ripFile, true);
          }
          catch (FileNotFoundException fnfe)
          {
            // Reached when the marker cannot be opened for writing. Only a PENDING or RECOVERING
            // cache manager is put back ONLINE; any other status is left untouched.
            Status status = dbStore.getStatus();
            
            // If the recovery marker file could not be opened and the cache manager is not
            // waiting for recovery, leave the thread; otherwise put the cache manager
            // status back to ONLINE and leave the thread.
            if (!(status.isPending() || status.isRecovering()))
            {
              return;
            }

            if (log.isInfoEnabled())
            {
              log.info("cache no longer in recovery state, putting cache manager '" + cacheMgrName +
                       "' back online. " + fnfe.getMessage(), fnfe);
            }
            dbStore.setStatus(StandardStatus.ONLINE());
            return;
          }

          FileChannel ripFileChannel = ripFileOutputStream.getChannel();
          try
          {
            // tryLock does not block; it returns null while another process holds a lock on the
            // marker.
            ripFileLock = ripFileChannel.tryLock();
          }
          catch (IOException ioe)
          {
            if (log.isEnabledFor(Level.ERROR))
            {
              log.error("unexpected failure in locking the cache recovery marker file," +
                        " putting cache manager '" + cacheMgrName + "' offline. " +
                        ioe.getMessage(), ioe);
            }
            dbStore.setStatus(StandardStatus.OFFLINE());
            return;
          }

          // if successfully locked the recovery marker file, then call cache recovery object
          if (ripFileLock != null)
          {
            if (log.isInfoEnabled()) {
              log.info("cache manager '" + cacheMgrName + "' switching to RECOVERING state");
            }

            // RECOVERING is written before the latch is released, so the waiting invoker never
            // reads the earlier status.
            dbStore.setStatus(StandardStatus.RECOVERING());

            // signal cache recovery thread has set cache daemon status
            if (statusInitialized == false)
            {
              if (log.isInfoEnabled())
              {
                log.info("enable invoker of RECOVERING cache recovery thread to proceed");
              }
              statusInitialized = true;
              cacheRecoveryStatusInitialized.release();
            }

            if (log.isInfoEnabled())
            {
              log.info("executing recovery action in " + cacheRecoveryClassName);
            }

            // execute cache manager recovery action
            Status status = cacheRecoveryAction.execute(cacheMgrName, cacheWriterMBean, cacheRoot);

            if (log.isInfoEnabled())
            {
              log.info("recovery action returned status: " + status.toString());
            }

            // if cache recovery returns ONLINE, then delete the recovery marker file
            if (status.isOnline())
            {
              // close the recovery lock file to allow recovery marker file to be deleted
              Util.releaseFileLockIgnoreIOException(ripFileLock);
              // The lock and stream are let go before deleting, because the marker may not be
              // deletable while open or locked. Nulling them keeps the finally block from
              // releasing them again.
              ripFileLock = null;
              Util.closeOutputStreamIgnoreIOException(ripFileOutputStream);
              ripFileOutputStream = null;

              // delete recovery marker file
              // retry if delete was unsuccessful
              int attempt = 0;
              // Retries every 100 ms with no limit. With ERROR logging on, every 300th failure is
              // logged, about every 30 seconds.
              while (ripFile.exists() && !ripFile.delete())
              {
                if (log.isEnabledFor(Level.ERROR)) 
                {
                  attempt += 1;
                  if ((attempt % 300) == 0) 
                  {
                    log.error("FAILED attempt # " + attempt +
                              " to delete cache recovery marker file " + 
                              ripFile.getAbsolutePath());
                  }
                }
                // sleep
                Util.sleepUninterruptibly(100);
              }
              if (log.isInfoEnabled())
              {
                log.info("removed recovery marker file " + ripFile.getAbsolutePath());
              }
            }

            // mark cache manager status based on status returned from recovery action
            if (log.isInfoEnabled()) {
              log.info("cache manager '" + cacheMgrName + "' switching to " + status.toString() + " state");
            }
            // The action's status is stored as returned. For anything but ONLINE the marker stays,
            // and the finally block releases the lock and stream; its warning is expected on this
            // path.
            dbStore.setStatus(status);
            return;
          }

          // The lock was not obtained, so the stream is closed before the 10 s sleep and no handle
          // is held while waiting.
          Util.closeOutputStreamIgnoreIOException(ripFileOutputStream);
          ripFileOutputStream = null;

          // if couldn't lock the recovery marker file, then mark cache manager as pending,
          if (log.isInfoEnabled()) {
            log.info("cache manager '" + cacheMgrName + "' switching to PENDING state");
          }
          // PENDING means another process holds the marker lock; the loop checks again after
          // WAIT_TIME.
          dbStore.setStatus(StandardStatus.PENDING());
          
          // signal cache manager has set pending status
          if (statusInitialized == false)
          {
            if (log.isInfoEnabled())
            {
              log.info("enable invoker of PENDING cache recovery thread to proceed");
            }
            statusInitialized = true;
            cacheRecoveryStatusInitialized.release();
          }

          // sleep
          Util.sleepUninterruptibly(WAIT_TIME);
        }
        finally
        {
          // close the FileOutputStream objects
          if (ripFileOutputStream != null)
          {
            if (log.isEnabledFor(Level.WARN))
            {
              log.warn("closing cache recovery marker file output stream in finally block");
            }
            if (ripFileLock != null)
            {
              Util.releaseFileLockIgnoreIOException(ripFileLock);
              ripFileLock = null;
            }
            Util.closeOutputStreamIgnoreIOException(ripFileOutputStream);
            ripFileOutputStream = null;
          }
        }
      }

      // The marker was removed by another process after PENDING was written; put the cache
      // manager back ONLINE.
      if (statusInitialized)
      {
        Status status = dbStore.getStatus();
        if (status.isPending() || status.isRecovering())
        {
          if (log.isInfoEnabled())
          {
            log.info("cache no longer in recovery state, putting cache manager '" + cacheMgrName +
                     "' back online.");
          }
          dbStore.setStatus(StandardStatus.ONLINE());
        }
      }
    }
    catch (CacheMgrException cme)
    {              
      if (log.isEnabledFor(Level.ERROR))
      {
        log.error("taking cache manager '" + cacheMgrName + "' offline: " + cme.getMessage(), cme);
      }
      // Only CacheMgrException becomes OFFLINE here. Unchecked exceptions leave the status as it
      // was and still pass through the finally block.
      dbStore.setStatus(StandardStatus.OFFLINE());
      return;
    }
    finally
    {
      // signal cache manager has set cache manager status based on status returned from recovery action
      // or if a CacheMgrException handled above
      if (statusInitialized == false)
      {
        // Runs on every exit, including early returns and exceptions. The invoker waiting for the
        // first status is never left blocked, and cacheRecoveryThreadLock is always given back.
        cacheRecoveryStatusInitialized.release();
      }
      
      // release thread lock
      this.cacheRecoveryThreadLock.release();
      
      log.info("ends CacheRecoveryThread");
    }  
  }
}
