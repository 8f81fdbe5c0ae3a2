/*
 * Passes every cache manager operation to a local CacheWriterImpl, and traces each call with the
 * configured manager name. It can be set up in two ways. The three-argument constructor stores the
 * config, transaction manager and DB store and builds the writer at once. The no-argument
 * constructor leaves them empty, so setConfig, setDbStore and setTxManager must run before init.
 * Until init succeeds, cacheWriter is null and every delegating method fails with a
 * NullPointerException. Only ping turns a remote connect failure into a status instead of an
 * exception.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.cache.writer.local.CacheWriterImpl;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.remoting.RemoteConnectFailureException;

public final class LocalCacheManagerProxy implements CacheManagerProxy {
	/** Our log */
	private static final Logger log = Logger.getLogger(LocalCacheManagerProxy.class);
	
	/** Our cache manager config info. */
	private CacheManagerConfigInfo cacheMgrInfo = null;
	/** Store for cache manager DB persistence */
	private CacheWriterDBStore dbStore = null;
	/** Transaction manager. */
	private DataSourceTransactionManager txManager = null;
	
	/** CacheWriter instance field */
	private CacheWriterImpl cacheWriter = null;
	
	/**
	 * Constructor
	 * @param cacheMgrInfo	Cache manager configuration info.
	 * @param txManager	Transaction manager.
	 * @param dbStore	Persistence
	 */
	public LocalCacheManagerProxy(CacheManagerConfigInfo cacheMgrInfo,
			DataSourceTransactionManager txManager, CacheWriterDBStore dbStore) throws Exception {
		// The fields are assigned before init runs, because init reads them and rejects any that
		// is still null.
		this.cacheMgrInfo = cacheMgrInfo;
		this.txManager = txManager;
		this.dbStore = dbStore;
		
		if (log.isDebugEnabled()) {
			log.debug("Creating new local cache manager proxy for " + cacheMgrInfo.getName());
		}
		
		// The writer is built here, so a proxy made by this constructor is ready to use; a null
		// argument makes construction fail with HPDException.
		init();
	}

	/**
	 * Constructor that is to be configured later through the setters and {@link #init()}.
	 */
	public LocalCacheManagerProxy() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Creating new uninitialized local cache manager proxy");
		}
	}
	
	/**
	 * Once cacheWriter exists, later calls return at once without checking or rebuilding, so
	 * setters called after the first successful init do not change the writer in use.
	 */
	public void init() throws HPDException {
		if (null == cacheWriter) {
			// The checks run in a fixed order (config, store, transaction manager), so only the
			// first missing value is reported.
			if (null == cacheMgrInfo) {
				throw new HPDException("cacheMgrInfo cannot be null");
			}
			if (null == dbStore) {
				throw new HPDException("dbStore cannot be null");
			}
			if (null == txManager) {
				throw new HPDException("txManager cannot be null");
			}
			
			cacheWriter = new CacheWriterImpl(cacheMgrInfo, dbStore, txManager);
		}
	}
	
	/**
	 * Called to set the config object.
	 */
	public void setConfig(Config config) throws Exception {
		// The component name is read from the com.garderen.hpd.id system property and is the key
		// for the config lookup below.
		String cacheMgrName = Util.getSysPropValueNoFail("com.garderen.hpd.id");
		// The cast requires the looked-up component to be a CacheManagerConfigInfo; any other type
		// fails here with a ClassCastException.
		cacheMgrInfo = (CacheManagerConfigInfo)config.getComponent(cacheMgrName);
		// check for initialize failure
		if (null == cacheMgrInfo) {
			throw new Exception("Failed to initialize local cache manager proxy for " + cacheMgrName);
		}
	}
	
	/**
	 * Called to set the dbStore object.
	 */
	public void setDbStore(CacheWriterDBStore dbStore) {
		// This takes effect only if it is set before the first successful init, because init does
		// nothing once the writer exists.
		this.dbStore = dbStore;
	}
	
	/**
	 * Called to set the txManager object.
	 */
	public void setTxManager(DataSourceTransactionManager txManager) {
		// Like the store, this is read only by the first successful init.
		this.txManager = txManager;
	}

	public CacheManagerConfigInfo getCacheManagerConfigInfo() {
		// Returns null while the proxy is still unconfigured.
		return cacheMgrInfo;
	}

	public String getVersion() throws IOException, CacheMgrException {
		// The guard skips building the message when tracing is off; the name prefix shows which
		// manager the line belongs to.
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getVersion");
		}
		return cacheWriter.getVersion();
	}

	public Status getStatus() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getStatus");
		}
		return cacheWriter.getStatus();
	}
	
	public String getStatusString() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getStatusString");
		}
		return cacheWriter.getStatusString();
	}

	public boolean setOnline() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " setOnline");
		}
		return cacheWriter.setOnline();
	}

	public boolean setOffline() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " setOffline");
		}
		return cacheWriter.setOffline();
	}

	public boolean finishManualRecovery(boolean setOnline) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " finishManualRecovery(" + setOnline + ")");
		}
		return cacheWriter.finishManualRecovery(setOnline);
	}

	public Status ping(long sequenceId, boolean healthyEventQueue, MruRequest mruRequest) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			// mruRequest.toString() returns a string fixed at construction; for example, new
			// MruRequest(true, 50) prints "enabled_maxEntries=50_minLastAccessTime=0", because an
			// unset time limit reports 0.
			log.trace(cacheMgrInfo.getName() + " ping sequenceId/healthyEventQueue/mruRequest=" +
				sequenceId + '/' + healthyEventQueue + '/' + mruRequest.toString());
		}
		// a connect failure is logged without a stack trace and reported as offline
		try {
			// Any IOException or CacheMgrException from the writer reaches the caller unchanged;
			// only the connect failure below is caught.
			return cacheWriter.ping(sequenceId, healthyEventQueue, mruRequest);
		} catch (RemoteConnectFailureException e) {
			log.warn(e.getMessage());
			return StandardStatus.OFFLINE();
		}
	}

	public void submit(RequestSignature requestSignature, CacheControlParams params,
			HeaderMap headerMap, byte[] page, SessionId sessionId) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " submit sessionId=" + sessionId);
		}
		// The page bytes and headers go to the writer as given, with no copy or check here.
		cacheWriter.submit(requestSignature, params, headerMap, page, sessionId);
	}

	/**
	 * This overload takes parameters, so it is not Object.finalize() and garbage collection never
	 * calls it.
	 */
	public boolean finalize(long sequenceId, SessionId sessionId) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " finalize sequenceId/sessionId=" +
				sequenceId + '/' + sessionId);
		}
		return cacheWriter.finalize(sequenceId, sessionId);
	}

	public boolean abort(long sequenceId, SessionId sessionId) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " abort sequenceId/sessionId=" +
				sequenceId + '/' + sessionId);
		}
		return cacheWriter.abort(sequenceId, sessionId);
	}

	public void invalidateForUpdate(long sequenceId, SessionId sessionId, CacheAddress address,
			boolean responsibleForRegen, long eventQueueSize) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			// The builder is created only when tracing is on; its starting capacity of 200 fits
			// the long fixed label plus the values.
			log.trace(new StringBuilder(200)
				.append(cacheMgrInfo.getName())
				.append(" invalidateForUpdate sequenceId/sessionId/address/responsibleForRegen/eventQueueSize=")
				.append(sequenceId)
				.append('/')
				.append(sessionId)
				.append('/')
				.append(address)
				.append('/')
				.append(responsibleForRegen)
				.append('/')
				.append(eventQueueSize));
		}
		// The regen flag and queue size are passed through untouched; this proxy makes no decision
		// from them.
		cacheWriter.invalidateForUpdate(sequenceId, sessionId, address,
			responsibleForRegen, eventQueueSize);
	}

	public void invalidateForDelete(long sequenceId, SessionId sessionId, CacheAddress address)
			throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder(200)
				.append(cacheMgrInfo.getName())
				.append(" invalidateForDelete sequenceId/sessionId/address=")
				.append(sequenceId)
				.append('/')
				.append(sessionId)
				.append('/')
				.append(address));
		}
		// Unlike invalidateForUpdate, this takes no regen flag or queue size.
		cacheWriter.invalidateForDelete(sequenceId, sessionId, address);
	}

	public void clearEntryByUri(String uri) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " clearEntry uri=" + uri);
		}
		
		// A URI-based clear and an address-based clear are separate writer calls; the proxy does
		// not turn one key into the other.
		cacheWriter.clearEntryByUri(uri);
	}

	public void clearEntryByAddress(String address) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " clearEntry address=" + address);
		}
		
		cacheWriter.clearEntryByAddress(address);
	}

	public void deleteFile(String relativePath) throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " deleteFile relativePath=" + relativePath);
		}
		cacheWriter.deleteFile(relativePath);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identity depends only on the config name; the store, the transaction manager and the
		// writer are ignored.
		if (null != obj && obj instanceof LocalCacheManagerProxy) {
			CacheManagerConfigInfo cmConfigInfo = ((LocalCacheManagerProxy)obj).cacheMgrInfo;
			// Both sides must hold config, so a proxy without config never compares equal to
			// another proxy.
			return (null != cmConfigInfo && null != cacheMgrInfo && cacheMgrInfo.getName().equals(cmConfigInfo.getName()));
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// This matches equals by hashing only the name; it returns 0 while no config is set.
		return ((null != cacheMgrInfo) ? cacheMgrInfo.getName().hashCode() : 0);
	}

	public boolean isPluginMBeanProxyHost() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " isPluginMBeanProxyHost");
		}
		// The host flags come from the writer each time they are asked for; nothing is cached in
		// this proxy.
		return cacheWriter.isPluginMBeanProxyHost();
	}

	public boolean isCacheMBeanProxyHost() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " isCacheMBeanProxyHost");
		}
		return cacheWriter.isCacheMBeanProxyHost();
	}

	public long getSubmittedCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getSubmittedCount");
		}
		// The counters are read live from the writer and return to their starting values after
		// resetStats.
		return cacheWriter.getSubmittedCount();
	}

	public long getFinalizedCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getFinalizedCount");
		}
		return cacheWriter.getFinalizedCount();
	}

	public long getAbortedCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getAbortedCount");
		}
		return cacheWriter.getAbortedCount();
	}

	public long getInvalidatedForDeleteCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getInvalidatedForDeleteCount");
		}
		return cacheWriter.getInvalidatedForDeleteCount();
	}

	public long getInvalidatedForUpdateCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getInvalidatedForUpdateCount");
		}
		return cacheWriter.getInvalidatedForUpdateCount();
	}

	public long getRegeneratedCount() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " getRegeneratedCount");
		}
		return cacheWriter.getRegeneratedCount();
	}

	public void resetStats() throws IOException, CacheMgrException {
		if (log.isTraceEnabled()) {
			log.trace(cacheMgrInfo.getName() + " resetStats");
		}
		// Clears the counters held by the writer, so later count reads start again from whatever
		// the writer resets them to.
		cacheWriter.resetStats();
	}
}
