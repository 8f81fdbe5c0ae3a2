/*
 * Holds one pending file operation: a delete of from when to is null, otherwise a rename of from
 * to to. process runs it and returns true once the wanted end state holds, so a caller can keep
 * entries that return false and retry them.
 */
package com.garderen.hpd.cache.writer.local.helper;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class represents <code>FileToManage</code> object
 */
public final class FileToManage
{
  /**
   * logger
   */
  private static final Logger log = Logger.getLogger(FileToManage.class);
  private String from;
  private String to;

  /**
   * constructor
   */
  public FileToManage(String from, String to)
  {
    this.from = from;
    this.to = to;
  }


  /**
   * process
   */
  public boolean process()
  {
    return isDelete() ? delete() : rename();
  }


  /**
   *@return boolean true if this entry deletes the file
   */
  public boolean isDelete()
  {
    return to == null;
  }


  /**
   *@return boolean true if this entry renames the file
   */
  public boolean isRename()
  {
    return to != null;
  }

  public String getFrom()
  {
    return from;
  }

  public String getTo()
  {
    return to;
  }

  /**
   * delete
   */
  private boolean delete()
  {
    File f = new File(from);
    boolean fExists = f.exists();
    if (fExists)
    {
      // From here fExists means the file is still there after a failed delete.
      fExists = !f.delete();
      if (fExists)
      {
        if (log.isTraceEnabled())
        {
          log.trace("delete: failed to delete " + f.getAbsolutePath());
        }
      }
    }
    else
    {
      if (log.isTraceEnabled())
      {
        log.trace("delete: file does not exist " + f.getAbsolutePath());
      }
    }
    // A file that does not exist counts as success, so it is not retried.
    return !fExists;
  }



  /**
   * rename
   */
  private boolean rename()
  {
    boolean opSucceed = false;
    File fFrom = new File(from);
    if (fFrom.exists())
    {
      File fTo = new File(to);
      // The target is removed first in case renameTo will not overwrite it; a failed removal is
      // only traced and the rename is still attempted.
      if (fTo.exists() && !fTo.delete())
      {
        if (log.isTraceEnabled())
        {
          log.trace("rename: failed to delete " + fTo.getAbsolutePath());
        }
      }

      opSucceed = fFrom.renameTo(fTo);
      if (!opSucceed)
      {
        if (log.isTraceEnabled())
        {
          log.trace("rename: failed to rename " + fFrom.getAbsolutePath() + " to " +
                    fTo.getAbsolutePath());
        }
      }
    }
    else
    {
      if (log.isTraceEnabled())
      {
        log.trace("rename: from file does not exist " + fFrom.getAbsolutePath());
      }

      // A missing source is treated as done, so this entry reports success and is not retried.
      opSucceed = true;
    }

    return opSucceed;
  }
}
