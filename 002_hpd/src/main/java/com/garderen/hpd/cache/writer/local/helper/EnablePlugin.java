package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.wsplugins.CacheReaderPluginStats;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.util.Util;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * This thread handles enable plugins. It keeps trying to enable the plugin
 * of a cache reader until it reports being enabled.
 * 
 */
public final class EnablePlugin implements Runnable {
	private static final Logger log = Logger.getLogger(EnablePlugin.class);
	/**
	 * Static and shared by all instances, keyed by cache reader name, so isEnablePending and run
	 * can see a loop already running for that reader.
	 */
	private static Set<String> pendingEnablePlugins = new CopyOnWriteArraySet<String>();
	private static final Random random = new Random(System.currentTimeMillis());
	private CacheReaderConfigInfo cacheRdrInfo = null;
	private CacheManagerConfigInfo cacheMgrInfo = null;

	/**
	 * EnablePlugin constructor
	 * 
	 * @param cacheMgrInfo
	 *            CacheManagerConfigInfo
	 * @param cacheRdrInfo
	 *            CacheReaderConfigInfo
	 */
	public EnablePlugin(final CacheManagerConfigInfo cacheMgrInfo,
			final CacheReaderConfigInfo cacheRdrInfo) {
		this.cacheMgrInfo = cacheMgrInfo;
		this.cacheRdrInfo = cacheRdrInfo;
	}

	/**
	 * Return if an enable thread for this plugin is already pending.
	 * 
	 * @param cacheReaderName
	 *            cacheReader name
	 * @return boolean
	 */
	public static boolean isEnablePending(final String cacheReaderName) {
		return pendingEnablePlugins.contains(cacheReaderName);
	}

	/**
	 * run
	 */
	public void run() {
		if (this.cacheMgrInfo == null) {
			log.error("CacheManagerConfigInfo should not be null");
			return;
		}

		if (this.cacheRdrInfo == null) {
			log.error("CacheReaderConfigInfo should not be null");
			return;
		}

		final String crName = this.cacheRdrInfo.getName();
		if (!pendingEnablePlugins.add(crName)) {
			return;
		}
		try {
			final CacheReaderPluginStats pStat = new CacheReaderPluginStats(
					crName, this.cacheRdrInfo.getAdminURL(),
					this.cacheRdrInfo.getStatTimeout());
			final Config config = cacheMgrInfo.getConfig();
			// At least 1, because Random.nextInt needs a positive bound.
			final int cmCount = Math.max(1,
					config.getCacheManagersForCache(cacheMgrInfo.getCache().getName()).size());
			// Select a random interleave interval based on number of cache manager boxes
			final int extraWaitTime = 15000 * cmCount;
			// Track and report the enabling attempts times using a time stamp
			long prevReportTime = 0L;

			if (log.isDebugEnabled()) {
				log.debug("attempt to enable plugin: " + crName);
			}

			// may never come out of loop
			while (!pStat.isEnabled()) {
				// There is no attempt limit. Each pass resends the enable request, and the loop
				// ends only once the plugin reports enabled.
				pStat.setEnabled(true);
				if (pStat.isEnabled()) {
					// ok to exit
					break;
				}
				
				final long now = System.currentTimeMillis();
				final long elapsed = now - prevReportTime;
				// prevReportTime starts at 0, so the first failure warns at once and later ones
				// warn at most every ten minutes.
				if (elapsed > 600000L) { //Ten minutes in ms
					log.warn("unable to enable plugin but will keep trying: " + crName);
					prevReportTime = now;
				}
				// For example, 3 cache managers give an extraWaitTime of 45000, so each retry
				// waits 30 to 75 seconds. This spreads out retries from different boxes.
				Util.sleepUninterruptibly(30000 + random.nextInt(extraWaitTime));
			}
			if (log.isDebugEnabled()) {
				log.debug("plugin is enabled: " + this.cacheRdrInfo.getName());
			}
		} finally {
			// Runs on any exit, so a later EnablePlugin can start a new loop for this reader.
			pendingEnablePlugins.remove(crName);
		}
	}
}
