package com.garderen.hpd.common;

import java.io.File;

/**
 * Various locations of special directories and files
 *
 *
 */
public final class Location
{
	//reserved directory where database and other special files reside
	public static final String RESERVED_DIR = "RESERVED";

	//used by L2 of Mru manager to maintain heartbeat
	public static final String L2_HEARTBEAT_FILE = "HEARTBEAT.TS";
	/**
	 * Built with File.separatorChar, so the path is "RESERVED/HEARTBEAT.TS" on Unix and
	 * "RESERVED\HEARTBEAT.TS" on Windows. All relative paths here place their file under
	 * RESERVED_DIR.
	 */
	public static final String L2_HEARTBEAT_FILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + L2_HEARTBEAT_FILE;

	//used by embedded database for MruEntry - contains serialized MruEntries
	public static final String EMBEDDED_DB_DIR = "DATABASE";
	public static final String EMBEDDED_DB_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + EMBEDDED_DB_DIR;

	//used by Mru manager to maintain current sequenceId
	public static final String SEQUENCE_ID_FILE = "SEQUENCE.ID";
	public static final String SEQUENCE_ID_FILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + SEQUENCE_ID_FILE;

	//used by cache recovery to inform the system that recovery started
	public static final String RECOVERY_IN_PROGRESS_FILE = "RECOVERY_IN_PROGRESS.LCK";
	public static final String RECOVERY_IN_PROGRESS_FILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + RECOVERY_IN_PROGRESS_FILE;

	//used to figure out if an instance of plugin mbean transformer is already running in another JVM
	private static final String PLUGIN_MBEAN_FACTORY_PREFIX = "PLUGIN_MBEAN_FACTORY";
	/**
	 * Lock and ID files share one prefix and differ only by extension, so changing the prefix
	 * renames both together.
	 */
	public static final String PLUGIN_MBEAN_FACTORY_LOCKFILE = PLUGIN_MBEAN_FACTORY_PREFIX + ".LCK";   //store session lock
	public static final String PLUGIN_MBEAN_FACTORY_LOCKFILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + PLUGIN_MBEAN_FACTORY_LOCKFILE;
	public static final String PLUGIN_MBEAN_FACTORY_IDFILE = PLUGIN_MBEAN_FACTORY_PREFIX + ".ID";     //store ID
	public static final String PLUGIN_MBEAN_FACTORY_IDFILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + PLUGIN_MBEAN_FACTORY_IDFILE;

	//used to figure out if an instance of cache mbean transformer is already running in another JVM
	private static final String CACHE_MBEAN_FACTORY_PREFIX = "CACHE_MBEAN_FACTORY";
	/**
	 * This prefix must stay different from the plugin factory prefix, or both factories would
	 * contend for the same lock and ID files in RESERVED_DIR.
	 */
	public static final String CACHE_MBEAN_FACTORY_LOCKFILE = CACHE_MBEAN_FACTORY_PREFIX + ".LCK";   //store session lock
	public static final String CACHE_MBEAN_FACTORY_LOCKFILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + CACHE_MBEAN_FACTORY_LOCKFILE;
	public static final String CACHE_MBEAN_FACTORY_IDFILE = CACHE_MBEAN_FACTORY_PREFIX + ".ID";     //store ID
	public static final String CACHE_MBEAN_FACTORY_IDFILE_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + CACHE_MBEAN_FACTORY_IDFILE;

	//used by CacheReaderPluginAdapter to store plugin configuration if plugin is not using embedded database
	public static final String CACHE_READER_PLUGIN_CONFIG_DIR_RELATIVE_PATH = RESERVED_DIR + File.separatorChar + "PLUGIN_CONFIG";
}
