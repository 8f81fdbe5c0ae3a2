package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

//============================================================================
// This class implements the same DB file access functionality as the AbstractDBStore class,
// but the DBFiles for this class do not open as a single entity and take the directory
// name to know how to set up the database files.
//
// FOR now, we are going to ignore this fact and instantiate these classes without a DB
// pool as there should only be 1 instance created per data area per JVM process.
//============================================================================
public final class CacheFileMgrDBStore
{
	private static final Logger log = Logger.getLogger(CacheFileMgrDBStore.class);

	// Synchronization object for table creation
	private static final Object CREATE_TABLES = new Object();
	/**
	 * URLs of the databases whose tables were created. Read and written only inside
	 * synchronized(CREATE_TABLES). A URL is added only after createTables returns, so if creation
	 * throws, the next constructor for that database tries again.
	 */
	private static final Set<String> TABLES_CREATED_FOR = new HashSet<String>();

	// Class instance data
	private DataSource datasource;
	/**
	 * Stays null when the constructor gets a null config, and is set back to null by close().
	 */
	private JdbcTemplate jt;

	//========================================================================
	// DB TABLE CONSTANTS
	//========================================================================
	// Table for tracking L2Cache operation counts
	private static final String OP_COUNT_TABLE = "VGN_L2CACHE_OPERATION_COUNT";
	private static final String VLOC_OP_COLUMN = "OPERATION";
	private static final String VLOC_COUNT_COLUMN = "COUNTER";

	private static final String DOES_OP_COUNT_TABLE_EXIST = "SELECT COUNT(*) FROM " + OP_COUNT_TABLE;
	/**
	 * The readers cast COUNTER values to BigDecimal, so the column type must map to that class.
	 * DECIMAL(19,0) holds whole numbers of up to 19 digits.
	 */
	private static final String CREATE_OP_COUNT_TABLE =
		"CREATE TABLE " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN +
						" VARCHAR(64), " + VLOC_COUNT_COLUMN + " DECIMAL(19,0))";
	private static final String[] CREATE_OP_COUNT_TABLE_INDEXES = null; // no indexes needed for this table
	/**
	 * Seeds one zero row per operation. OPERATION_COUNT_TABLE_ADD_COUNT only updates rows that
	 * already exist, so an operation with no seeded row is never counted. The names are written
	 * through the enum's toString and read back in getOpCounts with OP.valueOf, so the two must
	 * agree.
	 */
	private static final String[] INIT_OP_COUNT_TABLE = { "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.SUBMIT + "', 0)",
														  "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.FINALIZE + "', 0)",
														  "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.ABORT + "', 0)",
														  "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE + "', 0)",
														  "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE + "', 0)",
														  "INSERT INTO " + OP_COUNT_TABLE + " (" + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + ") VALUES ('" + L2CacheOpCountInfo.OP.REGENERATE + "', 0)"};

	// DML SQL for Operation Count table
	private static final String OPERATION_COUNT_TABLE_SELECT_ALL = "SELECT " + VLOC_OP_COLUMN + ", " + VLOC_COUNT_COLUMN + " FROM " + OP_COUNT_TABLE;
	/**
	 * The increment happens in SQL, so concurrent writers add to the stored value instead of
	 * overwriting it. For example, a stored 10 with a bound count of 3 becomes 13.
	 */
	private static final String OPERATION_COUNT_TABLE_ADD_COUNT = "UPDATE " + OP_COUNT_TABLE + " SET " + VLOC_COUNT_COLUMN + " = " + VLOC_COUNT_COLUMN + " + ? WHERE " + VLOC_OP_COLUMN + " = ?";
	/**
	 * Zeroes the counters but keeps the rows, so later increments still find their row.
	 */
	private static final String OPERATION_COUNT_TABLE_CLEAR = "UPDATE " + OP_COUNT_TABLE + " SET " + VLOC_COUNT_COLUMN + " = 0";

	// Table for tracking cmid from L2Cache which are pending Partial Causality Entry Count resetting
	private static final String PENDING_PARTIAL_COUNT_RESET_TABLE = "VGN_PENDING_PARTIAL_COUNT_RESET";
	private static final String VPPCR_CMID_COLUMN = "CMID";
	private static final String VPPCR_TIMESTAMP_COLUMN = "TIMESTAMP";

	private static final String DOES_PENDING_PARTIAL_COUNT_RESET_TABLE_EXIST = "SELECT COUNT(*) FROM " + PENDING_PARTIAL_COUNT_RESET_TABLE;
	private static final String CREATE_PENDING_PARTIAL_COUNT_RESET_TABLE =
		"CREATE TABLE " + PENDING_PARTIAL_COUNT_RESET_TABLE + " (" + VPPCR_CMID_COLUMN + " VARCHAR(128) NOT NULL, " + VPPCR_TIMESTAMP_COLUMN + " DECIMAL(19,0))";
	private static final String[] CREATE_PENDING_PARTIAL_COUNT_RESET_TABLE_INDEXES = null; // no indexes needed for this table
	private static final String[] INIT_PENDING_PARTIAL_COUNT_RESET_TABLE = null;

	// DML SQL for Pending Partial Count Reset table
	private static final String PENDING_PARTIAL_COUNT_RESET_SELECT_ALL = "SELECT " + VPPCR_CMID_COLUMN + ", " + VPPCR_TIMESTAMP_COLUMN + " FROM " + PENDING_PARTIAL_COUNT_RESET_TABLE;
	/**
	 * Can return several rows for one id.
	 */
	private static final String PENDING_PARTIAL_COUNT_RESET_SELECT = PENDING_PARTIAL_COUNT_RESET_SELECT_ALL + " WHERE " + VPPCR_CMID_COLUMN + " = ?";
	private static final String PENDING_PARTIAL_COUNT_RESET_TABLE_INSERT = "INSERT INTO " + PENDING_PARTIAL_COUNT_RESET_TABLE + "(" + VPPCR_CMID_COLUMN + ", " + VPPCR_TIMESTAMP_COLUMN + ") VALUES (?, ?)";
	private static final String PENDING_PARTIAL_COUNT_RESET_TABLE_DELETE = "DELETE FROM " + PENDING_PARTIAL_COUNT_RESET_TABLE + " WHERE " + VPPCR_CMID_COLUMN + " = ?";
	private static final String PENDING_PARTIAL_COUNT_RESET_TABLE_RESET = "DELETE FROM " + PENDING_PARTIAL_COUNT_RESET_TABLE;


	//========================================================================
	// Constructor for a connecting to a data area.  Since the DBFile takes the
	// directory name and communicates with it directly, we will end up with class instances per
	// data area.
	//
	// cacheMgrInfo - cache manager configuration used to obtain the datasource.
	//========================================================================
	public CacheFileMgrDBStore(CacheManagerConfigInfo cacheMgrInfo) throws Exception {
		// With a null config, datasource and jt stay null and no tables are checked or created.
		if (cacheMgrInfo != null) {
			// Connect to the database
			this.datasource = CacheFileMgrDataSource.getDataSource(cacheMgrInfo);
			if (log.isDebugEnabled()) {
				log.debug("obtained datasource");
			}
			this.jt = new JdbcTemplate(datasource);

			// Create tables if needed
			synchronized(CREATE_TABLES) {
				// Table creation runs at most once per database in this JVM, so each data area
				// gets its own tables. getDataSource builds a new datasource on every call, so the
				// database is known by its URL.
				final String url = ((BasicDataSource) datasource).getUrl();
				if (!TABLES_CREATED_FOR.contains(url)) {
					createTables(jt);
					TABLES_CREATED_FOR.add(url);
				}
			}
		}
	}

	//========================================================================
	// Getter methods for the data members.
	//========================================================================
	/**
	 * This method retrieves the current L2Cache Repository count of
	 * entries and entry sizes.
	 */
	public L2CacheRepositoryInfo getL2CacheCount() throws DataAccessException {
		return CacheMgrCommonDbTables.getL2CacheCount(jt);
	}

	// Increments the L2 Cache count information
	public int addL2CacheCount(int count, int sizeInKb) throws DataAccessException {
		// Math.abs forces the direction, so addL2CacheCount(-3, -4) still adds 3 and 4.
		// Integer.MIN_VALUE stays negative under Math.abs.
		return updateL2CacheCount(Math.abs(count), Math.abs(sizeInKb));
	}

	// Decrements the L2 Cache count information
	public int minusL2CacheCount(int count, int sizeInKb) throws DataAccessException {
		return updateL2CacheCount(-Math.abs(count), -Math.abs(sizeInKb));
	}

	/**
	 * Values pass through unchanged, so their sign alone decides whether counts grow or shrink.
	 */
	public int updateL2CacheCount(int count, int sizeInKb) throws DataAccessException {
		return CacheMgrCommonDbTables.updateL2CacheCount(jt, count, sizeInKb);
	}

	// Replaces the current number of L2 Cache entries.
	public int replaceL2CacheCount(int count, int sizeInKb) throws DataAccessException {
		return CacheMgrCommonDbTables.replaceL2CacheCount(jt, count, sizeInKb);
	}

	/**
	 * This method returns the timestamp value from the persistence storage
	 * for the last L2Cache cache size sampling activity.
	 */
	public long getL2CacheSampleTimestamp() throws DataAccessException {
		return CacheMgrCommonDbTables.getL2CacheSampleTimestamp(jt);
	}

	/**
	 * This method updates the timestamp value in the persistence storage
	 * for the last L2Cache cache size sampling activity.
	 */
	private int updateL2CacheSampleTimestamp() throws DataAccessException {
		return CacheMgrCommonDbTables.updateL2CacheSampleTimestamp(jt, System.currentTimeMillis());
	}

	/**
	 * This method returns the L2Cache sample list from the persistence storage,
	 * sorted by ascending timestamp.
	 */
	public List<L2CacheInfo> getL2CacheSampleInfo() throws DataAccessException {
		List<L2CacheInfo> cacheSampleInfo = CacheMgrCommonDbTables.getL2CacheSample(jt);

		// Sort the list in ascending order
		Collections.sort(cacheSampleInfo, L2CacheInfo.AscendingTimestampComparator);

		return cacheSampleInfo;
	}

	/**
	 * This method updates the timestamp value in the persistence storage
	 * for the last L2Cache cache size sampling activity.  The method also
	 * updates the list of cacheDirId's for the next sample.
	 */
	public int updateL2CacheSampleInfo(List<L2CacheInfo> cacheSampleInfo) throws DataAccessException {
		int totalUpdated = CacheMgrCommonDbTables.updateL2CacheSample(jt, cacheSampleInfo);
		// Runs after the sample list is written. If that write throws, the timestamp keeps its
		// previous value.
		updateL2CacheSampleTimestamp();
		return totalUpdated;
	}

	/**
	 * This method resets the timestamp value in the persistence storage
	 * for the last L2Cache cache size sampling activity.  The method also
	 * resets the sample list.
	 */
	public void resetL2CacheSampleInfo() throws DataAccessException {
		CacheMgrCommonDbTables.resetL2CacheSampleTimestamp(jt);
		CacheMgrCommonDbTables.resetL2CacheSample(jt);
	}

	/**
	 * This method returns the timestamp value from the persistence storage
	 * for the last L2Cache cache size estimation activity.
	 */
	public long getL2CacheSizeEstimationTimestamp() throws DataAccessException {
		return CacheMgrCommonDbTables.getL2CacheSizeEstimationTimestamp(jt);
	}

	/**
	 * This method updates the timestamp value in the persistence storage
	 * for the last L2Cache cache size estimation activity.
	 */
	public int updateL2CacheSizeEstimationTimestamp() throws DataAccessException {
		return CacheMgrCommonDbTables.updateL2CacheSizeEstimationTimestamp(jt, System.currentTimeMillis());
	}

	/**
	 * This method returns the latest L2Cache operation counts.
	 */
	public L2CacheOpCountInfo getOpCounts() throws DataAccessException {
		List queryResults = jt.queryForList(OPERATION_COUNT_TABLE_SELECT_ALL);
		L2CacheOpCountInfo opCountInfo = new L2CacheOpCountInfo();

		for (Object queryResult : queryResults) {
			Map row = (Map)queryResult;
			// Every OPERATION value must name an OP constant, or valueOf throws
			// IllegalArgumentException. A null COUNTER throws NullPointerException at longValue().
			opCountInfo.setCount(L2CacheOpCountInfo.OP.valueOf((String)row.get(VLOC_OP_COLUMN)), ((BigDecimal)row.get(VLOC_COUNT_COLUMN)).longValue());
		}

		return opCountInfo;
	}

	/**
	 * This method updates the persistence storage of the L2Cache operation counts
	 * using batch update support from Spring.
	 */
	public int updateOpCounts(final L2CacheOpCountInfo opCountInfo) throws DataAccessException {
		try {
			int totalUpdated = 0;

			// Runs one UPDATE per entry, using getOpEnum(i) for index i. With seeded rows each
			// statement reports 1, so a total below size() means an operation had no row. JDBC
			// drivers may report Statement.SUCCESS_NO_INFO (-2) per statement, and that value is
			// summed as is.
			int[] rowsUpdated = jt.batchUpdate(OPERATION_COUNT_TABLE_ADD_COUNT, new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement ps, int i) throws SQLException {
					L2CacheOpCountInfo.OP opStr = opCountInfo.getOpEnum(i);
					// The value is added to the stored counter, so opCountInfo must hold only
					// counts not yet written. Passing the same object twice doubles them.
					ps.setLong(1, opCountInfo.getCount(opStr));
					ps.setString(2, opStr.toString());
				}

				public int getBatchSize() {
					return opCountInfo.size();
				}
			});

			for (int updated : rowsUpdated) {
				totalUpdated += updated;
			}

			return totalUpdated;
		}
		catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * This method clears the persistence storage of the L2Cache operation counts.
	 */
	public int clearOpCounts() throws DataAccessException {
		// On failure the error is logged and 0 is returned; the DataAccessException does not reach
		// the caller.
		int rowUpdated = 0;
		try {
			rowUpdated = jt.update(OPERATION_COUNT_TABLE_CLEAR);
		}
		catch(DataAccessException e) {
			log.error(e.getMessage(), e);
		}

		return rowUpdated;
	}

	/**
	 * This method retrieves the count of cache elements pending examination of their
	 * milliseconds since the last sequence data.
	 */
	public int getRegenElapsedTimeEntriesCount() throws DataAccessException {
		return CacheMgrCommonDbTables.getRegenElapsedTimeEntriesCount(jt);
	}

	/**
	 * This method obtains the cache elements that have pending milliseconds since the last sequence data
	 * that needs to be examined for elapsed time and other state information.
	 */
	public List< ElapsedTimeData > getRegenElapsedTimeEntries() throws DataAccessException {
		return CacheMgrCommonDbTables.getRegenElapsedTimeEntries(jt);
	}

	/**
	 * This method adds cache elements to have their milliseconds since the last sequence data
	 * examined later.
	 */
	public int addRegenElapsedTimeEntries(List< ElapsedTimeData > entries) throws DataAccessException {
		return CacheMgrCommonDbTables.addRegenElapsedTimeEntries(jt, entries);
	}

	/**
	 * This method removes cache elements that no longer need to be examined further
	 * to obtain their milliseconds since the last sequence data.
	 */
	public int removeRegenElapsedTimeEntries(List< ElapsedTimeData > entries) throws DataAccessException {
		return CacheMgrCommonDbTables.removeRegenElapsedTimeEntries(jt, entries);
	}

	/**
	 * This method removes all of the REGEN elapsed time entries from the cache elements
	 * pending examination.
	 */
	public int removeAllRegenElapsedTimeEntries(long resetTime) throws DataAccessException {
		return CacheMgrCommonDbTables.removeAllRegenElapsedTimeEntries(jt, resetTime);
	}

	/**
	 * This method removes all of the REGEN elapsed time entries from the cache elements
	 * pending examination.
	 */
	public int removeAllRegenElapsedTimeEntries() throws DataAccessException {
		return CacheMgrCommonDbTables.removeAllRegenElapsedTimeEntries(jt);
	}

	/**
	 * This method obtains the REGEN reset time for pending milliseconds since the last sequence data
	 * of cache elements that have this value set.
	 */
	public long getRegenResetTime() throws DataAccessException {
		return CacheMgrCommonDbTables.getRegenResetTime(jt);
	}

	/**
	 * This method sets the REGEN reset time for pending milliseconds since the last sequence data.
	 */
	public void setRegenResetTime(long resetTime) throws DataAccessException {
		CacheMgrCommonDbTables.setRegenResetTime(jt, resetTime);
	}

	/**
	 * This method removes any REGEN reset time for pending milliseconds since the last sequence data
	 * that had been previously set.
	 */
	public void resetRegenResetTime() throws DataAccessException {
		CacheMgrCommonDbTables.resetRegenResetTime(jt);
	}

	// -----------------
	// Partial Count Reset table handling for various sources.
	// -----------------
	public List< PendingPartialCountResetInfo > getAllPendingPartialCountResetData() throws DataAccessException {
		List queryResults =  jt.queryForList(PENDING_PARTIAL_COUNT_RESET_SELECT_ALL);
		List< PendingPartialCountResetInfo > result = new ArrayList<PendingPartialCountResetInfo >(queryResults.size());

		for (Object queryResult : queryResults) {
			Map row = (Map)queryResult;
			// TIMESTAMP is nullable, so a null value throws NullPointerException at longValue().
			BigDecimal time = (BigDecimal)row.get(VPPCR_TIMESTAMP_COLUMN);
			String id = (String)row.get(VPPCR_CMID_COLUMN);

			// Store these to a List
			PendingPartialCountResetInfo info = new PendingPartialCountResetInfo(id, time.longValue());
			result.add(info);
		}

		return result;
	}

	public PendingPartialCountResetInfo getPendingPartialCountResetData(String id) throws DataAccessException {
		Object[] params = new Object[] { id };
		// Under SQL '=' a null id matches no row, so the result is null.
		List queryResults =  jt.queryForList(PENDING_PARTIAL_COUNT_RESET_SELECT, params, new int[] { Types.VARCHAR } );
		List< PendingPartialCountResetInfo > result = new ArrayList<PendingPartialCountResetInfo >(queryResults.size());
		PendingPartialCountResetInfo retVal = null;

		for (Object queryResult : queryResults) {
			Map row = (Map)queryResult;
			BigDecimal time = (BigDecimal)row.get(VPPCR_TIMESTAMP_COLUMN);
			id = (String)row.get(VPPCR_CMID_COLUMN);

			// Store these to a List
			PendingPartialCountResetInfo info = new PendingPartialCountResetInfo(id, time.longValue());
			result.add(info);
		}

		// always go by worst case
		switch(result.size()) {
			case 0: {
				retVal = null;
				break;
			}
			case 1: {
				retVal = result.get(0);
				break;
			}
			// Duplicate ids resolve to the newest timestamp. For example, rows stamped 100 and 250
			// return the 250 row.
			default: {
				// More than 1, get the latest from the list
				if (result.size() > 1) {
					Collections.sort(result, PendingPartialCountResetInfo.DescendingTimestampComparator);
					retVal = result.get(0);
				}
				break;
			}
		}

		return retVal;
	}

	/**
	 * This method replaces the persistence storage with the list of source id,
	 * pending Partial Count Reset.  Its logic clears the table and then inserts.
	 */
	public int updatePendingPartialCountResetData(final List< PendingPartialCountResetInfo > data) throws DataAccessException {
		// The table is replaced, not merged. Ids missing from data are dropped, an empty list
		// leaves the table empty, and duplicate ids in data become separate rows.
		try {
			int totalUpdated = 0;

			// Initializing the PendingPartialCountResetInfo table to an empty state prior to inserts
			resetPendingPartialCountResetData();

			int[] rowsUpdated = jt.batchUpdate(PENDING_PARTIAL_COUNT_RESET_TABLE_INSERT, new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement ps, int i) throws SQLException {
					PendingPartialCountResetInfo cell = data.get(i);
					ps.setString(1, cell.getId());
					ps.setLong(2, cell.getTime());
				}

				public int getBatchSize() {
					return data.size();
				}
			});

			for (int updated : rowsUpdated) {
				totalUpdated += updated;
			}

			return totalUpdated;
		}
		catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * This method removes the persistent storage information for entries
	 * from the pending Partial Count Reset data.
	 */
	public int removePendingPartialCountResetData(String id) throws DataAccessException {
		Object[] params = new Object[] { id };
		// Deletes every row with that id and returns how many went.
		return jt.update(PENDING_PARTIAL_COUNT_RESET_TABLE_DELETE, params, new int[] { Types.VARCHAR } );
	}

	/**
	 * This method resets the entire PENDING_PARTIAL_COUNT_RESET_TABLE table.
	 */
	public int resetPendingPartialCountResetData() throws DataAccessException {
		return jt.update(PENDING_PARTIAL_COUNT_RESET_TABLE_RESET);
	}

	//========================================================================
	// SPECIAL DATABASE HANDLING METHODS THAT ARE PRIVATE TO THIS CLASS.
	//========================================================================

	// Table creation
	private static void createTables(JdbcTemplate jt) throws DataAccessException {
		// CREATE Table for tracking L2Cache operation counts
		Database.createTable(jt, OP_COUNT_TABLE, DOES_OP_COUNT_TABLE_EXIST, CREATE_OP_COUNT_TABLE, CREATE_OP_COUNT_TABLE_INDEXES, INIT_OP_COUNT_TABLE);

		// CREATE Table for tracking pending Partial Count Resets
		Database.createTable(jt, PENDING_PARTIAL_COUNT_RESET_TABLE, DOES_PENDING_PARTIAL_COUNT_RESET_TABLE_EXIST, CREATE_PENDING_PARTIAL_COUNT_RESET_TABLE, CREATE_PENDING_PARTIAL_COUNT_RESET_TABLE_INDEXES, INIT_PENDING_PARTIAL_COUNT_RESET_TABLE);

		//
		// Table for tracking cache regeneration milliseconds since the last sequence identifier
		//
		CacheMgrCommonDbTables.createRegenElapsedTimeEntriesTable(jt);

		//
		// Regeneration reset time tracking for handling the data in the table
		CacheMgrCommonDbTables.createRegenResetTimeTable(jt);

		//
		// Table for keeping count information on the L2 Cache
		//
		CacheMgrCommonDbTables.createL2CacheCountTable(jt);

		//
		// Table for maintaining a sample list of files that need to be examined
		// w/respect to the L2Cache size
		//
		CacheMgrCommonDbTables.createL2CacheSampleTimestampTable(jt);
		CacheMgrCommonDbTables.createL2CacheSampleTable(jt);

		//
		// Table for maintaining the timestamp for the last L2Cache construction of size estimation.
		//
		CacheMgrCommonDbTables.createL2CacheSizeEstimationTimestampTable(jt);
	}
	/**
	 * Closes the embedded database
	 * @throws SQLException
	 */
	public synchronized void close() throws SQLException {
		//Close the embedded database
		EmbeddedDatabase.close(datasource, /* compact */ true, /* stopTimer */ false);
		// After close the instance has no template, so it cannot be used for further data calls.
		jt = null;
		datasource = null;
	}
}
