/*
 * Manages a per-session marker file that records a file family waiting to be finalized, and keeps
 * the partial L2 cache count and size in the DB store in step with it. add writes the file and
 * raises the counts, abort deletes it and lowers them, finalize deletes it and leaves the counts
 * alone, and get reads it back. Every path is derived from the session id, so all four calls for
 * one session touch the same file.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.CacheAddress;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.dependency.SessionId;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;

public final class PendingFinalizedEntry {
  private final static FileFilter nonHiddenFileFilter = new NonHiddenFileFilter();

  public static boolean add(CacheManagerConfigInfo cacheMgrInfo, CacheWriterDBStore dbStore, SessionId sessionId, FileFamily ff,  String regenId, Long regenRequestTime) throws HPDException {
    File entryFile = getEntryFile(cacheMgrInfo, sessionId);
    try {
      ff.saveToFile(entryFile, regenId, regenRequestTime);
    }
    catch ( IOException e ) {
      throw new HPDException(e.getMessage(), e);
    }
    // The count is raised only after the file was written; a failed write throws before this line
    // and leaves the counts unchanged.
    dbStore.addPartialL2CacheCount(1, ff.sizeInKb(true));
    return true;
  }

  public static boolean abort(CacheManagerConfigInfo cacheMgrInfo, CacheWriterDBStore dbStore, SessionId sessionId, int sizeInKb) throws HPDException {
    File entryFile = getEntryFile(cacheMgrInfo, sessionId);
    if ( entryFile.exists() ) {
      remove(cacheMgrInfo.getCacheRootFile(), dbStore, entryFile);
      // The size subtracted is the one the caller passes, not one read back from the file, so it
      // must match what add recorded for the counts to balance.
      dbStore.minusPartialL2CacheCount(1, sizeInKb);
      return true;
    }
    return false;
  }

  public static FileFamily get(CacheManagerConfigInfo cacheMgrInfo, SessionId sessionId) throws HPDException {
    File entryFile = getEntryFile(cacheMgrInfo, sessionId);
    if ( entryFile.exists() ) {
      try {
        return FileFamily.restoreFromFile(cacheMgrInfo.getCacheRootFile(), entryFile );
      }
      catch ( ParseException pe ) {
        throw new HPDException(pe.getMessage(), pe);
      }
      catch(IOException e1) {
        throw new HPDException(e1.getMessage(),e1);
      }
    }
    return null;
  }

  public static boolean finalize(CacheManagerConfigInfo cacheMgrInfo, CacheWriterDBStore dbStore, SessionId sessionId) throws HPDException {
      File entryFile = getEntryFile(cacheMgrInfo, sessionId);
      if ( entryFile.exists() ) {
          remove(cacheMgrInfo.getCacheRootFile(), dbStore, entryFile);
          return true;
      }
      return false;
  }

  private static File getEntryFile(CacheManagerConfigInfo cacheMgrInfo, SessionId sessionId) throws HPDException {
    String sId = sessionId.toString();
    CacheAddress ca = StandardCacheAddress.fromUri(sId);
    CacheConfigInfo cacheInfo = cacheMgrInfo.getCache();
    File entryDir = ca.getDirectory(cacheMgrInfo.getCacheRootFile(), cacheInfo.getPathEncodingArray());
    // The session id is parsed as a cache address to choose the directory under the cache root,
    // and the file is named "<sessionId>.finalize.pending" inside it.
    return new File(entryDir, sId + ".finalize.pending");
  }

  private static void remove(File cacheRoot, CacheWriterDBStore dbStore, File f) {
    File dirToDelete = null;
    if ( f != null ) {
      dirToDelete = f.getParentFile();
      // A file that cannot be deleted is recorded as obsolete, and because it still exists the
      // parent cleanup below is skipped.
      if ( f.exists() && !f.delete() ) dbStore.addObsoleteFileEntry(f);
    }

    // Walks upward, deleting each emptied directory and stopping below the cache root; with
    // root/a/b/x removed, b and then a go if nothing else is in them.
    if ( dirToDelete != null && !f.exists() ) { // also cleanup the parent structure if it is free
      while ( dirToDelete != null && !dirToDelete.equals(cacheRoot) ) {
        // Hidden files are ignored when judging emptiness, but a directory that still holds one
        // fails delete() and ends the walk.
        File[] filesOfInterest = dirToDelete.listFiles(nonHiddenFileFilter);
        if ( filesOfInterest != null && filesOfInterest.length > 0 ) break;
        if ( !dirToDelete.delete() ) break;

        dirToDelete = dirToDelete.getParentFile();
      }
    }
  }

  private final static class NonHiddenFileFilter implements FileFilter {
    public boolean accept(File f) {
      return !f.isHidden();
    }
  }
}
