package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.CacheStats;
import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements the thread wrapper that will control the MBean
 * factory functions as well as the running of the found MBean object.
 */
public final class CacheMBeanFactoryThread
	implements Runnable
{
	private static final Logger log = Logger.getLogger(CacheMBeanFactoryThread.class);

	private Semaphore semaphore;
	private CacheManagerConfigInfo cacheMgrInfo;
	private final CacheWriterDBStore dbStore;
	private final List< MruEntry > mruList;
	private Semaphore cacheMBeanFactoryThreadActive;
	private File cacheMBeanFactoryFile;
	private static int numInstances = 0;

	public CacheMBeanFactoryThread(Semaphore cacheMBeanThreadLock, CacheManagerConfigInfo cacheMgrInfo, CacheWriterDBStore dbStore,
								   List< MruEntry > mruList, Semaphore cacheMBeanThreadActive)
	{
		this.semaphore = cacheMBeanThreadLock;
		this.cacheMgrInfo = cacheMgrInfo;
		this.dbStore = dbStore;
		this.mruList = mruList;
		this.cacheMBeanFactoryThreadActive = cacheMBeanThreadActive;
	}

	public void run() {
		++numInstances;
		try {
			if (log.isTraceEnabled()) {
				log.trace("instance(s) running " + numInstances);
			}

			FileOutputStream fos = null;
			FileLock fLock = null;

			// This loop never ends normally. The outer finally runs only when an unchecked
			// exception or error escapes, and then it returns the permit to the host.
			for (;;) {
				cacheMBeanFactoryFile = new File(cacheMgrInfo.getCacheRootFile(), Location.CACHE_MBEAN_FACTORY_LOCKFILE_RELATIVE_PATH);
				boolean activeAcquired = false;
				try {
					if (ensureMarkerFileExists()) {
						// Opening the stream truncates the marker file, which only serves as a
						// lock target.
						fos = new FileOutputStream(cacheMBeanFactoryFile);
						FileChannel fc = fos.getChannel();

						// try to get a lock on the file
						fLock = fc.tryLock();
						// tryLock returns null while another process holds the lock, so this
						// thread retries every heartbeat. Only the holder registers the MBean. If
						// another thread in this JVM holds the lock, tryLock throws
						// OverlappingFileLockException, which this catch does not handle.
						if (fLock != null) {
							// We hold the lock; mark this thread as the active one
							cacheMBeanFactoryThreadActive.acquireUninterruptibly();
							activeAcquired = true;

							// Record this agent's name in the id file
							recordAgentInCharge();

							// Create and run the Cache Runtime MBean until this JVM process is terminated.
							startCacheRuntimeStatsMBean();
						}
					}
					else {
						if (log.isEnabledFor(Level.ERROR)) {
							log.error("Failed to ensure existence of marker file: " + cacheMBeanFactoryFile.getAbsolutePath());
						}
					}
				}
				catch (IOException e) {
					log.fatal(e.getMessage(), e);
				}
				finally {
					if (fos != null) {
						if (fLock != null) {
							// swallowing of close errors because we're ending the guy anyway
							Util.releaseFileLockIgnoreIOException(fLock);
							fLock = null;
						}
						// swallowing of close errors because we're ending the guy anyway
						Util.closeOutputStreamIgnoreIOException(fos);
						fos = null;
					}

					// Release the permit only if this thread acquired it.
					if (activeAcquired) {
						// we really acquired and need to release the permit
						cacheMBeanFactoryThreadActive.release();
					}
				}

				// Sleep until the next interval
				Util.sleepUninterruptibly(cacheMgrInfo.getCache().getHeartbeatInterval());
			}

		}
		finally {
			--numInstances;
			if (log.isTraceEnabled()) {
				log.trace("instance(s) running " + numInstances);
			}

			// release the semaphore back to the host
			this.semaphore.release();
		}
	}

	private void recordAgentInCharge() throws IOException {
		PrintWriter fw = null;
		try {
			File idFile = new File(cacheMgrInfo.getCacheRootFile(), Location.CACHE_MBEAN_FACTORY_IDFILE_RELATIVE_PATH);

			fw = Util.getUTF8PrintWriter(idFile, /* append */ false);
			// Overwrites the file, so it names only the current lock holder.
			fw.println(cacheMgrInfo.getName());
		}
		finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

	private boolean ensureMarkerFileExists() throws IOException {
		if (! cacheMBeanFactoryFile.exists()) {
			// Create the cache presence marker file
			PrintWriter fw = null;
			try {
				fw = Util.getUTF8PrintWriter(cacheMBeanFactoryFile);
				fw.println();
			}
			finally {
				if (fw != null) {
					fw.close();
				}
			}
		}
		return cacheMBeanFactoryFile.exists();
	}

	private void startCacheRuntimeStatsMBean() {
		String cacheName = cacheMgrInfo.getCache().getName();
		try {
			JmxUtil.registerMBean(new CacheStats(cacheName, dbStore, mruList), JmxUtil.getObjectName("Cache", cacheName, "runtime"));

			// Wait forever...so until the process dies
			for (;;) {
				// Sleeps uninterruptibly for Long.MAX_VALUE, so this method leaves only by
				// exception. The finally then unregisters the MBean.
				Util.sleepUninterruptibly(Long.MAX_VALUE);
			}
		}
		finally {
			// remove the MBean from our local JVM server
			JmxUtil.unregisterMBean(JmxUtil.getObjectName("Cache", cacheName, "runtime"));
		}
	}
}
