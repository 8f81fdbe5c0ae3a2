/*
 * Management operations for the local cache writer: a status string, switching online and offline,
 * finishing manual recovery, clearing entries, deleting files, proxy-host queries, entry counters
 * with a reset, and a version string. Every method declares both IOException and
 * CacheMgrException, so callers must handle both.
 */
package com.garderen.hpd.cache.writer.local;

import com.garderen.hpd.cache.CacheMgrException;

import java.io.IOException;

/**
 * The definition of the MBean of the local cache writer.
 */
public interface CacheWriterMBean
{
	public String getStatusString()
		throws IOException, CacheMgrException;

	public boolean setOnline() throws IOException, CacheMgrException;

	public boolean setOffline() throws IOException, CacheMgrException;

	public boolean finishManualRecovery(boolean graceful)
		throws IOException, CacheMgrException;

	/**
	 * The two clear methods differ in the key the caller passes: a filesystem location string in
	 * one, a cache address string in the other.
	 */
	public void clearEntryByUri(String fsLocation)
		throws IOException, CacheMgrException;

	public void clearEntryByAddress(String address)
		throws IOException, CacheMgrException;

	public void deleteFile(String fsLocation)
		throws IOException, CacheMgrException;

	public boolean isPluginMBeanProxyHost()
		throws IOException, CacheMgrException;

	public boolean isCacheMBeanProxyHost()
		throws IOException, CacheMgrException;

	public long getSubmittedCount()
		throws IOException, CacheMgrException;

	public long getFinalizedCount()
		throws IOException, CacheMgrException;

	public long getAbortedCount()
		throws IOException, CacheMgrException;

	public long getInvalidatedForDeleteCount()
		throws IOException, CacheMgrException;

	public long getInvalidatedForUpdateCount()
		throws IOException, CacheMgrException;

	public long getRegeneratedCount()
		throws IOException, CacheMgrException;

	public void resetStats() throws IOException, CacheMgrException;

	public String getVersion()
		throws IOException, CacheMgrException;
}
