package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * This thread keeps complete control of remove and rename for files.
 * 
 */
public final class FileMgrThread implements Runnable
{
  private static final Logger log = Logger.getLogger(FileMgrThread.class);

  private static final long WAIT_TIME = 500; //wait between iterations.
  
  
  private Semaphore semaphore;
  private CacheWriterDBStore dbStore = null;
  /**
   * Counts are kept only for this run, keyed by entry id; a new thread starts every count from
   * zero.
   */
  private Map<Integer, Integer> failureCount = new HashMap<Integer, Integer>();

  /**
   * constructor
   */
  public FileMgrThread(Semaphore semaphore, CacheWriterDBStore dbStore )
  {
    this.semaphore = semaphore;
    this.dbStore = dbStore;
  }


  /**
   * run
   */
  public void run()
  {
    try
    {
      log.trace("starts fileMgrThread");

      // get all FilesToManage records, return when map size is 0
      while(true)
      {
        Map<Integer, FileToManage> filesToManage = this.dbStore.getAllFilesToManageEntries();
        // The thread ends once no entries are left, and the semaphore is released in finally on
        // every exit.
        if (filesToManage.size() == 0)
        {
          return;
        }
        // Failed entries stay in the database and are retried on the next pass, 500 ms later, with
        // no retry limit.
        process(filesToManage);
        // sleep wait time between iteration of processing.
        Util.sleepUninterruptibly(WAIT_TIME);
      }
    }
    finally
    {
      log.trace("ends fileMgrThread");
      // release FileMgrThread semaphore
      this.semaphore.release();
    }
  }

  /**
   * process
   * @param    filesToManage Map of FilesToManage objects 
   */
  private void process(Map<Integer, FileToManage> filesToManage)
  {
    for (Integer id : filesToManage.keySet())
    {
      FileToManage fToManage = filesToManage.get(id);

      if (log.isTraceEnabled())
      {
        if( fToManage.getTo() != null )
          log.trace("rename " + fToManage.getFrom() + " to " + fToManage.getTo());
        else
          log.trace("delete " + fToManage.getFrom());
      }

      // perform the rename or delete of a single FilesToManage 
      // and remove FilesToManage record from database when successful 
      // or up the failure counter of repeated renames fail
      if (fToManage.process() == true)
      {
        // Success drops both the database record and its failure count.
        this.dbStore.removeFileToManageEntry(id);
        failureCount.remove(id);
      }
      else
      {
        Integer failed = failureCount.get(id);
        if (failed != null)
        {
          failed += 1;
          // The 21st consecutive failure logs an error, then the count restarts at -600. The next
          // error comes 621 failures later, at least five minutes at 500 ms per pass.
          if (failed > 20)
          {
            if( fToManage.getTo() != null )
              log.error("repeated failures to rename " + 
                        fToManage.getFrom() + " to " + fToManage.getTo());
            else
              log.error("repeated failures to delete " + fToManage.getFrom());
            failed = -600;
          }
        }
        else
        {
          failed = 1;
        }

        failureCount.put(id, failed);
      }
    }
  }
}
