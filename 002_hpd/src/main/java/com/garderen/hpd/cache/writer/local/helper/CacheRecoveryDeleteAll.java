package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.writer.local.CacheRecoveryAction;
import com.garderen.hpd.cache.writer.local.CacheWriterMBean;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A cache recovery action plugin that deletes all cache entries.
 * This class implements the CacheRecoveryAction interface and provides the
 * implementation of the execute method.
 */
public final class CacheRecoveryDeleteAll implements CacheRecoveryAction
{
    private static final Logger log = Logger.getLogger(CacheRecoveryDeleteAll.class);

    /**
     * The root filter applies only at the top level. Deeper levels use the non-root filter, so a
     * RESERVED directory below the root is deleted.
     */
    private static final CacheRootFileFilter cacheRootFileFilter = new CacheRootFileFilter();
    private static final FileFilter cacheNonRootFileFilter = new CacheNonRootFileFilter();

    private CacheWriterMBean cacheMgrMBean;
    private int cacheRootPathLength;

    /**
     * Implementation of the execute method. Runs until all files and folders on the
     * supplied cacheRoot directory parameter have been deleted, skipping the
     * RESERVED directory and any hidden files/folders.
     *
     * @param cacheMgrName   Name of the cache manager.
     * @param cacheMgrMBean  Reference to the MBean running this action.
     * @param cacheRoot      Root directory of the L2 cache.
     *
     * @return  ONLINE status upon successful delete.
     *
     * @throws  CacheMgrException if an error occurs
     */
    public Status execute(String cacheMgrName, CacheWriterMBean cacheMgrMBean, File cacheRoot) throws CacheMgrException
    {
        this.cacheMgrMBean = cacheMgrMBean;

        if (log.isInfoEnabled()) { 
            log.info("cache recovery action: " + cacheMgrName + " deleting all L2 cache entries..."); 
        }

        try {
            // The canonical root length strips the root prefix, so deleteFile gets a path relative
            // to the root that starts with the separator. Both paths are canonical, so the prefix
            // lines up.
            cacheRootPathLength = cacheRoot.getCanonicalPath().length();

            // listFiles returns null when the root is not a directory or cannot be read. That case
            // counts 0 deletions and still returns ONLINE.
            File[] filesInDir = cacheRoot.listFiles(cacheRootFileFilter);

            int numDeleted;

            if (filesInDir != null && filesInDir.length > 0) {
                numDeleted = delete(filesInDir);
            } else {
                numDeleted = 0;
            }

            if (log.isInfoEnabled()) {
                log.info("cache recovery action: " + cacheMgrName + " deleted " + numDeleted + " file(s)");
            }

            // On success, return standard ONLINE status
            return StandardStatus.ONLINE();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new CacheMgrException(e.getMessage(), e);
        }
    }

    /*
     * Utility method to recursively delete files/directories
     *
     * files an array of File or Directory objects to delete
     */
    private int delete(File[] files) throws CacheMgrException, IOException
    {
        if (files == null) { return 0; }
        int count = files.length;
        int fileDeleted = 0;
        for (int i = 0; i < count; i++) {
            if (files[i].isDirectory()) {
                File[] filesInDir = files[i].listFiles(cacheNonRootFileFilter);
                if (filesInDir != null && filesInDir.length > 0) {
                    fileDeleted += delete(filesInDir);
                }
                // File.delete removes a directory only when it is empty, and its result is
                // ignored. A directory that still holds hidden entries stays in place.
                files[i].delete();
            } else {
                // Only files are counted, not directories.
                fileDeleted++;
                // Files are removed through the MBean using the path relative to the root, not
                // with File.delete.
                cacheMgrMBean.deleteFile(files[i].getCanonicalPath().substring(cacheRootPathLength));
            }
        }
        return fileDeleted;
    }

    /*
     * FileFilter to use for the L2 cache root directory.
     * 
     * Filters out the following:
     *   - hidden files
     *   - hidden directories
     *   - RESERVED directory
     */
    private static final class CacheRootFileFilter implements FileFilter
    {
        public boolean accept(File f) {
            if (f.isHidden()) { return false; }
            if (f.isDirectory()) {
                if (f.getName().equals("RESERVED")) { return false; }
            }
            return true;
        }
    }
    
    /*
     * FileFilter to use for all L2 cache directories except the root directory.
     * 
     * Filters out any hidden files/directories
     */
    private static final class CacheNonRootFileFilter implements FileFilter
    {
        public boolean accept(File f) {
            if (f.isHidden()) { return false; }
            return true;
        }
    }
}
