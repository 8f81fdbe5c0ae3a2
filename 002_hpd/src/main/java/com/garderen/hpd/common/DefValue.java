package com.garderen.hpd.common;

/**
 * Placeholder class with various package level constants
 *
 */
public final class DefValue
{
	//the following constants define default thread names for threads created by Cache objects

	//string specifies the default name that will be used for file system manager thread
	public static final String FILE_MGR_THREAD = "HPDFileSysMgrTr";

	//string specifies default name that will be used for cache file manager thread
	public static final String CACHE_FILE_MGR_THREAD = "HPDCacheFileMgrTr";

	//string specifies default name that will be used for cache recovery thread
	public static final String CACHE_RECOVERY_THREAD = "HPDCacheRecoveryTr";

	//string specifies default name that will be used for mru manager thread
	public static final String MRU_MGR_THREAD  = "HPDMruMgrTr";

	//string specifies default name that will be used for agent that will procress elements from record/playback queue
	public static final String MRU_AGENT_THREAD = "HPDMruAgentTr";

	//string specifies default name that will thread created to create mbean transformers for plugins
	public static final String PLUGIN_MBEAN_FACTORY_THREAD = "HPDPluginMBeanFactoryTr";

	//string specifies default name that will thread created to create mbean transformers for caches
	public static final String CACHE_MBEAN_FACTORY_THREAD = "HPDCacheMBeanFactoryTr";

	//string specifies default name that will thread created by submit tool to process all directories specified in config file
	public static final String SUBMIT_THREAD = "HPDSubmitTr";

	//string specifies default name that will be used for regeneration thread
	public static final String REGEN_THREAD = "HPDRegenTr";

	//suffixes of embedded database names
	public static final String SHARED_MRU_MGR_EMBEDDED_DB_SUFFIX = "_SharedMruData";
	/**
	 * Database names are formed by appending one of these suffixes, so each suffix must stay
	 * distinct or two daemons would share one embedded database.
	 */
	public static final String CACHE_FILE_MGR_EMBEDDED_DB_SUFFIX = "_CacheFileMgrDaemon";
	public static final String CACHE_MRU_MGR_EMBEDDED_DB_SUFFIX = "_CacheMruMgrDaemon";
	/**
	 * This is a count of entries, not a time in milliseconds like the waits below.
	 */
	public static final int MIN_REGEN_ELAPSED_TIME_ENTRIES = 1000;
	//how long to wait after database is locked before trying to reopen it
	public static final int CACHE_MGR_DAEMON_OPEN_DB_MIN_RETRY_WAIT = 1000;  //in milliseconds
	/**
	 * Upper bound of the reopen wait; with the minimum above, a retry waits between 1 and 15
	 * seconds, so this must stay at or above the minimum.
	 */
	public static final int CACHE_MGR_DAEMON_OPEN_DB_MAX_RETRY_WAIT = 15000;  //in milliseconds

	//last 10 percentile of data is ignored when collecting event processing time data
	public static final int HISTO_DATA_PERCENTILE = 10;

	//the size of the event processing time queue
	public static final int EVENT_PROCESSING_TIME_QUEUE_SIZE = 100;

	//maximum number of milliseconds to wait for an event from pending to become valid
	public final static long PENDING_FILE_MAX_AGE = 60 * 60 * 1000;  //in milliseconds = 1 hr

	//frequency for refreshing estimated size by db
	public final static long CACHE_FILE_MGR_EST_SIZE_FREQUENCY = 12 * 60 * 60 * 1000;  //in milliseconds = 12 hrs

	//if estimate differs by more then 20% - then we can use estimated size
	public static final int CACHE_FILE_MGR_USE_EST_SIZE_IF_DIFFER_BY = 20;  //percent

}
