package com.garderen.hpd.cache.writer.local;

import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.cache.writer.local.helper.CacheFileMgrThread;
import com.garderen.hpd.cache.writer.local.helper.CacheMgrCommonDbTables;
import com.garderen.hpd.cache.writer.local.helper.ElapsedTimeData;
import com.garderen.hpd.cache.writer.local.helper.FileMgrThread;
import com.garderen.hpd.cache.writer.local.helper.FileToManage;
import com.garderen.hpd.cache.writer.local.helper.L2CacheInfo;
import com.garderen.hpd.cache.writer.local.helper.L2CacheOpCountInfo;
import com.garderen.hpd.cache.writer.local.helper.L2CacheRepositoryInfo;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.util.Database;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class interfaces with the database and is used by the cluster manager.
 */
public final class CacheWriterDBStore
{
    private static final Logger log = Logger.getLogger(CacheWriterDBStore.class);

    /**
     * Set by setConfig. While null, init and installDb do nothing.
     */
    private CacheManagerConfigInfo cacheMgrInfo = null;

    /**
     * The datasource to be initialized and configured to be used for database
     * operations.
     */
    private CacheWriterDataSource datasource;
    /**
     * The JDBC Template to execute to the database.
     */
    private JdbcTemplate jt;

    /**
     * One fair permit, static, so at most one file manager thread runs per loaded class across all
     * instances. This class only acquires the permit and hands the semaphore to the thread's
     * constructor; nothing here releases it.
     */
    private static final Semaphore semaphoreForFileMgrThread = new Semaphore(1,
            true);
    /**
     * Same single-permit rule for the cache file manager thread. While a run still holds the
     * permit, timer ticks start nothing.
     */
    private static final Semaphore semaphoreForCacheFileMgrThread = new Semaphore(
            1, true);

    /**
     * Lock and set are static, so tables are created at most once per database and loaded class,
     * shared by every instance on that database.
     */
    private static final Object CREATE_TABLES = new Object();
    /**
     * URLs of the databases whose tables were created as part of this setup.
     */
    private static final Set<String> TABLES_CREATED_FOR = new HashSet<String>();

    /**
     * Registered list kept in sync with the sampled cache entries. May be null.
     */
    private List<L2CacheInfo> registeredCacheSampleInfo;

    /**
     * The threadgroup that runs the <code>FileMgrThread</code> prefixed by
     * "HPD".
     */
    private static final ThreadGroup FILE_MGR_THREAD_GROUP = new ThreadGroup(
            "HPDFileSysMgrTr");
    private FileMgrThread fileMgrThread = null;

    private static final ThreadGroup CACHE_FILE_MGR_THREAD_GROUP = new ThreadGroup(
            "HPDCacheFileMgrTr");
    private CacheFileMgrThread cacheFileMgrThread = null;

    /**
     * Each tick tries to start the cache file manager thread. A tick that finds the permit taken
     * does nothing.
     */
    private TimerTask cacheFileMgrTimerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            startCacheFileMgrThread();
        }
    };

    /**
     * Daemon timer, so a pending schedule does not keep the JVM alive.
     */
    private Timer timer = new Timer("Timer-CacheWriterDBStore", true);

    /**
     * The same width bounds the status column and the operation name column.
     */
    private static final int MAX_CM_STATUS_LEN = 64;
    /**
     * Applies to both path columns; absolute paths longer than this do not fit.
     */
    private static final int MAX_PATH_LEN = 2000;

    private static final String CM_STATUS_TABLE = "VGN_L2CM_STATUS";

    private static final String VLS_STATUS_COLUMN = "STATUS";

    private static final String DOES_CM_STATUS_TABLE_EXIST = "SELECT COUNT(*) FROM "
            + CM_STATUS_TABLE;

    private static final String CREATE_CM_STATUS_TABLE = "CREATE TABLE "
            + CM_STATUS_TABLE + " (" + VLS_STATUS_COLUMN + " VARCHAR("
            + MAX_CM_STATUS_LEN + "))";

    private static final String[] CREATE_CM_STATUS_TABLE_INDEXES = null;

    /**
     * Seeds the single ONLINE row. The status UPDATE has no WHERE and getStatus uses queryForMap,
     * which fails unless exactly one row comes back, so this table must always hold exactly one
     * row.
     */
    private static final String[] INIT_CM_STATUS_TABLE = new String[] { //
    "INSERT INTO "
            + CM_STATUS_TABLE + " (" + VLS_STATUS_COLUMN + ") VALUES ('"
            + StandardStatus.ONLINE().toString() + "')", //
    };

    private static final String CM_STATUS_TABLE_SELECT_ALL = "SELECT "
            + VLS_STATUS_COLUMN + " FROM " + CM_STATUS_TABLE;

    private static final String CM_STATUS_TABLE_UPDATE = "UPDATE "
            + CM_STATUS_TABLE + " SET " + VLS_STATUS_COLUMN + " = ?";

    private static final String FILES_TO_MANAGE_TABLE = "VGN_L2CACHE_FILES_TO_MANAGE";

    private static final String FILES_TO_MANAGE_PK = "VLFTM_PK";

    private static final String VLFTM_HASH_CODE_COLUMN = "HASH_CODE";
    private static final String VLFTM_FROM_PATH_COLUMN = "FROM_PATH";
    private static final String VLFTM_TO_PATH_COLUMN = "TO_PATH";

    private static final String DOES_FILES_TO_MANAGE_TABLE_EXIST = "SELECT COUNT(*) FROM "
            + FILES_TO_MANAGE_TABLE;

    /**
     * The primary key is the File hash code alone. Adding the same file twice, or two paths with
     * equal hash codes, violates the key. addFileToManageEntry turns that into a logged error and
     * a return of 0.
     */
    private static final String CREATE_FILES_TO_MANAGE_TABLE = "CREATE TABLE "
            + //
            FILES_TO_MANAGE_TABLE + " (" + VLFTM_HASH_CODE_COLUMN + " INT, " + //
            VLFTM_FROM_PATH_COLUMN + " VARCHAR(" + MAX_PATH_LEN
            + ") NOT NULL," + //
            VLFTM_TO_PATH_COLUMN + " VARCHAR(" + MAX_PATH_LEN
            + "), " + //
            "CONSTRAINT " + FILES_TO_MANAGE_PK + " PRIMARY KEY ("
            + VLFTM_HASH_CODE_COLUMN + ")" + //
            ")";

    private static final String[] CREATE_FILES_TO_MANAGE_TABLE_INDEXES = null;

    private static final String[] INIT_FILES_TO_MANAGE_TABLE = null;

    private static final String FILES_TO_MANAGE_TABLE_INSERT = "INSERT INTO "
            + FILES_TO_MANAGE_TABLE + " (" + VLFTM_HASH_CODE_COLUMN + ", "
            + VLFTM_FROM_PATH_COLUMN + ", " + VLFTM_TO_PATH_COLUMN
            + ") VALUES (?, ?, ?)";

    /**
     * The row gets no TO_PATH, so it stays NULL. A NULL TO_PATH marks a file to delete, a filled
     * one a file to rename.
     */
    private static final String FILES_TO_MANAGE_TABLE_INSERT_NO_TO_PATH = "INSERT INTO "
            + FILES_TO_MANAGE_TABLE
            + " ("
            + VLFTM_HASH_CODE_COLUMN
            + ", "
            + VLFTM_FROM_PATH_COLUMN + ") VALUES (?, ?)";

    private static final String FILES_TO_MANAGE_TABLE_SELECT_ALL = "SELECT "
            + VLFTM_HASH_CODE_COLUMN + ", " + VLFTM_FROM_PATH_COLUMN + ", "
            + VLFTM_TO_PATH_COLUMN + " FROM " + FILES_TO_MANAGE_TABLE;

    private static final String FILES_TO_MANAGE_TABLE_DELETE = "DELETE FROM "
            + FILES_TO_MANAGE_TABLE + " WHERE " + VLFTM_HASH_CODE_COLUMN
            + " = ?";

    private static final String PARTIAL_L2CACHE_COUNT_TABLE = "VGN_L2CM_CACHE_COUNT";

    private static final String VLCC_NUM_ENTRIES_COLUMN = "NUM_ENTRIES";
    private static final String VLCC_TOTAL_KB_COLUMN = "TOTAL_KB";

    private static final String DOES_PARTIAL_L2CACHE_COUNT_TABLE_EXIST = "SELECT COUNT(*) FROM "
            + PARTIAL_L2CACHE_COUNT_TABLE;

    /**
     * Holds a single row seeded to (0, 0). Both columns are INT, so totals are bounded by the
     * database INT range.
     */
    private static final String CREATE_PARTIAL_L2CACHE_COUNT_TABLE = "CREATE TABLE "
            + //
            PARTIAL_L2CACHE_COUNT_TABLE
            + " ("
            + //
            VLCC_NUM_ENTRIES_COLUMN
            + " INT, "
            + //
            VLCC_TOTAL_KB_COLUMN
            + " INT" + //
            ")";

    private static final String[] CREATE_PARTIAL_L2CACHE_COUNT_TABLE_INDEXES = null;

    private static final String[] INIT_PARTIAL_L2CACHE_COUNT_TABLE = new String[] { //
    "INSERT INTO "
            + PARTIAL_L2CACHE_COUNT_TABLE
            + " ("
            + VLCC_NUM_ENTRIES_COLUMN + ", " + VLCC_TOTAL_KB_COLUMN
            + ") VALUES (0, 0)", //
    };

    private static final String PARTIAL_L2CACHE_COUNT_TABLE_SELECT_ALL = "SELECT "
            + VLCC_NUM_ENTRIES_COLUMN
            + ", "
            + VLCC_TOTAL_KB_COLUMN
            + " FROM "
            + PARTIAL_L2CACHE_COUNT_TABLE;

    /**
     * The deltas are added inside the UPDATE, so each change is one statement, not a read followed
     * by a write. There is no WHERE, so every row in the table is changed.
     */
    private static final String PARTIAL_L2CACHE_COUNT_TABLE_UPDATE = "UPDATE "
            + PARTIAL_L2CACHE_COUNT_TABLE + " SET " + VLCC_NUM_ENTRIES_COLUMN
            + " = " + VLCC_NUM_ENTRIES_COLUMN + " + ?, " + VLCC_TOTAL_KB_COLUMN
            + " = " + VLCC_TOTAL_KB_COLUMN + " + ?";

    private static final String PARTIAL_L2CACHE_COUNT_TABLE_RESET = "UPDATE "
            + PARTIAL_L2CACHE_COUNT_TABLE + " SET " + VLCC_NUM_ENTRIES_COLUMN
            + " = 0, " + VLCC_TOTAL_KB_COLUMN + " = 0";

    private static final String OP_COUNT_TABLE = "VGN_L2CACHE_OPERATION_COUNT";

    private static final String VLOC_CAT_COLUMN = "CATEGORY";
    private static final String VLOC_OP_COLUMN = "OPERATION";
    private static final String VLOC_COUNT_COLUMN = "COUNTER";
    private static final String VLOC_RESET_COLUMN = "RESET";

    /**
     * Category codes written to the CHAR(1) category column; every counter row carries one of
     * these three.
     */
    private static final Character CAT_CM = 'C';
    private static final Character CAT_PENDING = 'P';
    private static final Character CAT_ALL = 'A';

    /**
     * Flag values for the CHAR(1) reset column.
     */
    private static final Character TRUE = 'T';
    private static final Character FALSE = 'F';

    private static final String DOES_OP_COUNT_TABLE_EXIST = "SELECT COUNT(*) FROM "
            + OP_COUNT_TABLE;

    private static final String CREATE_OP_COUNT_TABLE = "CREATE TABLE "
            + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + " CHAR(1), " + //
            VLOC_OP_COLUMN + " VARCHAR(" + MAX_CM_STATUS_LEN + "), " + //
            VLOC_COUNT_COLUMN + " DECIMAL(19,0), " + //
            VLOC_RESET_COLUMN + " CHAR(1)" + //
            ")";

    private static final String[] CREATE_OP_COUNT_TABLE_INDEXES = null;

    /**
     * Seeds one row per category and operation: 3 categories times 6 operations gives 18 rows,
     * each with COUNTER 0 and RESET 'F'. The count UPDATEs never insert, so an operation without
     * rows here is never counted. Rows are keyed by OP.toString(), but getOpCounts and
     * getOpPendingCounts read them back with OP.valueOf, which matches the constant name, so the
     * two must agree.
     */
    private static final String[] INIT_OP_COUNT_TABLE = new String[] { //
    "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.SUBMIT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.SUBMIT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.SUBMIT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.FINALIZE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.FINALIZE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.FINALIZE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.ABORT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.ABORT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.ABORT + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_CM + "', '" + //
            L2CacheOpCountInfo.OP.REGENERATE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_PENDING + "', '" + //
            L2CacheOpCountInfo.OP.REGENERATE + "', " + //
            0 + ", '" + //
            FALSE + "')", //
            //
            "INSERT INTO " + OP_COUNT_TABLE + " (" + //
            VLOC_CAT_COLUMN + ", " + //
            VLOC_OP_COLUMN + ", " + //
            VLOC_COUNT_COLUMN + ", " + //
            VLOC_RESET_COLUMN + //
            ") VALUES ('" //
            + CAT_ALL + "', '" + //
            L2CacheOpCountInfo.OP.REGENERATE + "', " + //
            0 + ", '" + //
            FALSE + "')" //
    };

    /**
     * The WHERE clause filters on operation only, not category, so one call bumps that operation
     * in every category at once. On a fresh table, addSubmitOpCount sets the SUBMIT counters of
     * all three categories to 1 and returns 3.
     */
    private static final String OPERATION_COUNT_TABLE_ADD_COUNT = "UPDATE "
            + OP_COUNT_TABLE + " SET " + VLOC_COUNT_COLUMN + " = "
            + VLOC_COUNT_COLUMN + " + 1 " + "WHERE " + VLOC_OP_COLUMN + " = ?";

    private static final String OPERATION_COUNT_TABLE_SELECT_OP_COUNT = "SELECT "
            + VLOC_COUNT_COLUMN
            + " FROM "
            + OP_COUNT_TABLE
            + " WHERE "
            + VLOC_CAT_COLUMN
            + " = ?"
            + " AND "
            + VLOC_OP_COLUMN + " = ?";

    private static final String OPERATION_COUNT_TABLE_SELECT_OP_COUNTS = "SELECT "
            + VLOC_OP_COLUMN
            + ", "
            + VLOC_COUNT_COLUMN
            + " FROM "
            + OP_COUNT_TABLE
            + " WHERE "
            + VLOC_CAT_COLUMN
            + " = '"
            + CAT_ALL + "'";

    private static final String OPERATION_COUNT_TABLE_SELECT_PENDING_COUNT = "SELECT "
            + VLOC_OP_COLUMN
            + ", "
            + VLOC_COUNT_COLUMN
            + " FROM "
            + OP_COUNT_TABLE
            + " WHERE " + VLOC_CAT_COLUMN + " = '" + CAT_PENDING + "'";

    /**
     * Overwrites the total with an absolute value, while the pending statement below adds a delta.
     */
    private static final String OPERATION_COUNT_TABLE_REPLACE_TOTAL_COUNT = "UPDATE "
            + OP_COUNT_TABLE
            + " SET "
            + VLOC_COUNT_COLUMN
            + " = ?"
            + " WHERE "
            + VLOC_CAT_COLUMN
            + " = '"
            + CAT_ALL
            + "'"
            + " AND " + VLOC_OP_COLUMN + " = ?";

    /**
     * Adds the given delta to the pending counter. A negative count subtracts.
     */
    private static final String OPERATION_COUNT_TABLE_UPDATE_PENDING_COUNT = "UPDATE "
            + OP_COUNT_TABLE
            + " SET "
            + VLOC_COUNT_COLUMN
            + " = "
            + VLOC_COUNT_COLUMN
            + " + ?"
            + " WHERE "
            + VLOC_CAT_COLUMN
            + " = '"
            + CAT_PENDING
            + "'"
            + " AND " + VLOC_OP_COLUMN + " = ?";

    /**
     * Zeros only CAT_CM rows and leaves every RESET flag as it is.
     */
    private static final String OPERATION_COUNT_TABLE_RESET_CM = "UPDATE "
            + OP_COUNT_TABLE + " SET " + VLOC_COUNT_COLUMN + " = 0" + //
            " WHERE " + VLOC_CAT_COLUMN + " = '" + CAT_CM + "'";

    /**
     * Zeros only the pending and total rows and sets their RESET flag to 'T'. Rows in the CAT_CM
     * category keep their counts and flag. On the seeded table this touches 12 rows.
     */
    private static final String OPERATION_COUNT_TABLE_RESET = "UPDATE "
            + OP_COUNT_TABLE + " SET " + VLOC_COUNT_COLUMN + " = 0, " + //
            VLOC_RESET_COLUMN + " = '" + TRUE + "'" + //
            " WHERE " + VLOC_CAT_COLUMN + " != '" + CAT_CM + "'";

    /**
     * No WHERE, so the flag is cleared on all 18 rows, including those the reset did not set.
     */
    private static final String OPERATION_COUNT_TABLE_CLEAR_RESET = "UPDATE "
            + OP_COUNT_TABLE + " SET " + //
            VLOC_RESET_COLUMN + " = '" + FALSE + "'";

    /**
     * Any flagged row counts, so a single 'T' is enough for hasResetOpCountsRequest to return
     * true.
     */
    private static final String OPERATION_COUNT_TABLE_RESET_REQUESTED = "SELECT "
            + "COUNT(*) FROM "
            + OP_COUNT_TABLE
            + " WHERE "
            + VLOC_RESET_COLUMN + " = '" + TRUE + "'";

    /**
     * Allocates resources for the database and filesystem synchronization
     * threads.
     * 
     * @throws DataAccessException
     */
    public void init() throws DataAccessException
    {
        if (cacheMgrInfo != null)
        {
            // Tables are installed before any thread exists, because both threads work against
            // this store.
            installDb();

            fileMgrThread = new FileMgrThread(semaphoreForFileMgrThread, this);
            cacheFileMgrThread = new CacheFileMgrThread(
                    semaphoreForCacheFileMgrThread, cacheMgrInfo, this);

            // Starting at once lets rows left from an earlier run be handled without waiting for a
            // new insert.
            startFileMgrThread();
            // The first run fires immediately, then repeats every heartbeat interval in
            // milliseconds. Timer.schedule rejects a period of zero or less, a TimerTask can be
            // scheduled only once, and a cancelled timer accepts nothing, so init may run at most
            // once and never after close.
            timer.schedule(cacheFileMgrTimerTask, 0L,
                           cacheMgrInfo.getCache().getHeartbeatInterval());
        }
    }

    /**
     * Implicitly called when the database resources are allocated for the
     * instance. Allows the user to perform database installation outside of the
     * Spring framework.
     * 
     * @throws DataAccessException
     */
    public void installDb() throws DataAccessException
    {
        if (cacheMgrInfo != null)
        {
            // jt is assigned only here. Without a cache manager config it stays null, and every
            // query method then fails, so installDb (or init) must run before them.
            jt = new JdbcTemplate(datasource);

            // Create Cluster Manager Tables only once
            synchronized (CREATE_TABLES)
            {
                // The URL is added only after createTables returns. If it throws, the next
                // installDb tries again.
                if (!TABLES_CREATED_FOR.contains(datasource.getUrl()))
                {
                    createTables(jt);
                    TABLES_CREATED_FOR.add(datasource.getUrl());
                }
            }
        }
    }

    /**
     * Registers a sample object for this database.
     * 
     * @param cacheSample
     *            the list of cache entries.
     */
    public void registerCacheSampleObject(List<L2CacheInfo> cacheSample)
    {
        registeredCacheSampleInfo = cacheSample;
    }

    /**
     * Set the <code>DataSource</code> used to interact with the database.
     * 
     * @param datasource
     *            the preconfigured <code>DataSource</code>.
     * @throws Exception
     */
    public void setDatasource(CacheWriterDataSource datasource)
            throws Exception
    {
        this.datasource = datasource;
    }

    /**
     * Set the <code>Config</code> used to perform local operations
     * 
     * @param config
     *            the preconfigured <code>Config</code>.
     * @throws Exception
     */
    public void setConfig(Config config) throws Exception
    {
        // Must be called before init or installDb, since both do nothing while cacheMgrInfo is
        // null.
        cacheMgrInfo = config.getCacheManager();

        if (cacheMgrInfo != null)
        {
            CacheConfigInfo cacheInfo = cacheMgrInfo.getCache();

            if (log.isDebugEnabled())
            {
                StringBuilder strBld = new StringBuilder(128);
                boolean isLimitSet = cacheInfo.isLimitSet();

                strBld.append("cache root=");
                strBld.append(cacheMgrInfo.getCacheRootFile().getAbsolutePath());
                strBld.append(";maxEntries/maxBytes limit=");
                strBld.append(isLimitSet ? "ENABLED" : "DISABLED");

                if (isLimitSet)
                {
                    long maxCacheEntries = cacheInfo.getMaxEntries();
                    long maxCacheBytes = cacheInfo.getMaxBytes();

                    strBld.append(";maxEntries limit:");
                    // A limit of -1 or less is logged as unlimited.
                    strBld.append(maxCacheEntries > -1
                            ? Long.toString(maxCacheEntries)
                            : "UNLIMITED");

                    strBld.append(";maxBytes limit:");
                    strBld.append(maxCacheBytes > -1 ? Long.toString(maxCacheBytes)
                            : "UNLIMITED");
                }
                log.debug(strBld);
            }
        }
    }

    /**
     * Checks current local status.
     * 
     * @see StandardStatus.ONLINE
     * @see StandardStatus.OFFLINE
     */
    public Status getStatus() throws DataAccessException
    {
        // queryForMap requires exactly one row. A NULL status makes the toString call throw.
        Map queryResult = jt.queryForMap(CM_STATUS_TABLE_SELECT_ALL);

        return StandardStatus.getStatus(queryResult.get(VLS_STATUS_COLUMN)
                .toString());
    }

    public Status getStatus(List<MruEntry> mruList) throws DataAccessException
    {
        Map queryResult = jt.queryForMap(CM_STATUS_TABLE_SELECT_ALL);

        // mruList must not be null; it is copied into an array for StandardStatus.
        return StandardStatus.getStatus(queryResult.get(VLS_STATUS_COLUMN)
                .toString(), mruList.toArray(new MruEntry[mruList.size()]));
    }

    /**
     * Change current status.
     * 
     * @return 1 if status did not change, otherwise the number of rows
     *         updated.
     * @see StandardStatus.ONLINE
     * @see StandardStatus.OFFLINE
     */
    public int setStatus(Status status) throws DataAccessException
    {
        // Compare and update are two separate statements. An unchanged status returns 1 without
        // touching the table, the same value a one-row update gives.
        if (!getStatus().equals(status))
        {
            return jt.update(
                             CM_STATUS_TABLE_UPDATE,
                             new Object[] { status.toString() },
                             new int[] { Types.VARCHAR });
        }

        return 1;
    }

    /**
     * Add a file to be deleted from a local filesystem at an undetermined time
     * in the threads of this CM.
     * 
     * @param f
     * @return the number of rows inserted, 0 if failed.
     * @throws DataAccessException
     */
    public int addObsoleteFileEntry(File f) throws DataAccessException
    {
        return addFileToManageEntry(f.hashCode(), f.getAbsolutePath(), null);
    }

    /**
     * Add a file to be rename from a local filesystem at an undetermined time
     * in the threads of this CM.
     * 
     * @param from
     * @param to
     * @return the number of rows inserted, 0 if failed.
     * @throws DataAccessException
     */
    public int addRenameFileEntry(File from, File to) throws DataAccessException
    {
        return addFileToManageEntry(from.hashCode(), from.getAbsolutePath(),
                                    to.getAbsolutePath());
    }

    /**
     * Add a file to be deleted or renamed on a local filesystem at an
     * undetermined time in the threads of this CM.
     * 
     * @param hash
     * @param from
     * @param to
     * @return the number of rows inserted, 0 if failed.
     * @throws DataAccessException
     */
    private int addFileToManageEntry(Integer hash, String from, String to)
            throws DataAccessException
    {
        int count;

        try
        {
            if (to == null)
            {
                count = jt.update(
                                  FILES_TO_MANAGE_TABLE_INSERT_NO_TO_PATH,
                                  new Object[] { hash, from }, new int[] {
                                          Types.VARCHAR, Types.VARCHAR });
            }
            else
            {
                count = jt.update(FILES_TO_MANAGE_TABLE_INSERT, new Object[] {
                        hash, from, to }, new int[] { Types.VARCHAR,
                        Types.VARCHAR, Types.VARCHAR });
            }
        }
        catch (DataIntegrityViolationException ex)
        {
            CharArrayWriter chars = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(chars);

            writer.print("Integrity constraint violation: ");
            writer.println(ex.getMessage());
            ex.printStackTrace(writer);

            log.error(chars.toString());

            writer.close();

            return 0;
        }

        // The thread is kicked only after a row was stored, so the new entry is visible to it.
        startFileMgrThread();

        return count;
    }

    /**
     * @return a Map of Key/Value pairs of name/value pairs of deleted entries
     *         into the cache file manager tables at an undetermined time in the
     *         threads of this CM. Empty if none found
     * @throws DataAccessException
     */
    public Map<Integer, FileToManage> getAllFilesToManageEntries()
            throws DataAccessException
    {
        List queryResults = jt.queryForList(FILES_TO_MANAGE_TABLE_SELECT_ALL);
        Map<Integer, FileToManage> entries = new HashMap<Integer, FileToManage>(
                queryResults.size());

        for (Object queryResult : queryResults)
        {
            Map row = (Map)queryResult;

            // Keys are the stored hash codes. The casts assume the driver maps INT to Integer and
            // VARCHAR to String, and a NULL TO_PATH reaches FileToManage as null.
            entries.put(
                        (Integer)row.get(VLFTM_HASH_CODE_COLUMN),
                        new FileToManage((String)row
                                .get(VLFTM_FROM_PATH_COLUMN), (String)row
                                .get(VLFTM_TO_PATH_COLUMN)));
        }

        return entries;
    }

    /**
     * Removes an deleted entry from this cm's cache file manager tables.
     * 
     * @return the number of objects deleted from database file deleted entry
     *         tables. 0 if failed
     * @throws DataAccessException
     */
    public int removeFileToManageEntry(Integer hashCode)
            throws DataAccessException
    {
        return jt.update(FILES_TO_MANAGE_TABLE_DELETE,
                         new Object[] { hashCode },
                         new int[] { Types.INTEGER });
    }

    /**
     * @return the total number of entries and the total size of those entries
     *         in this cm's repository
     * @throws DataAccessException
     */
    public L2CacheRepositoryInfo getPartialL2CacheCount()
            throws DataAccessException
    {
        Map queryResult = jt.queryForMap(PARTIAL_L2CACHE_COUNT_TABLE_SELECT_ALL);

        // The single seeded row is required by queryForMap; the Integer casts assume INT columns
        // come back as Integer.
        return new L2CacheRepositoryInfo((Integer)queryResult
                .get(VLCC_NUM_ENTRIES_COLUMN),
                                         (Integer)queryResult
                                                 .get(VLCC_TOTAL_KB_COLUMN));
    }

    /**
     * This method is atomic only for this cluster manager.
     * 
     * @return 1 if successful. 0 if failed
     * @throws DataAccessException
     */
    public int addPartialL2CacheCount(int count, int sizeInKb)
            throws DataAccessException
    {
        // Math.abs forces the sign whatever the caller passes. Math.abs(Integer.MIN_VALUE) stays
        // negative, so that value would subtract instead.
        return updatePartialL2CacheCount(Math.abs(count), Math.abs(sizeInKb));
    }

    /**
     * This method is atomic only for this cluster manager.
     * 
     * @return 1 if successful. 0 if failed
     * @throws DataAccessException
     */
    public int minusPartialL2CacheCount(int count, int sizeInKb)
            throws DataAccessException
    {
        // Caller signs are ignored. minusPartialL2CacheCount(-3, 10) subtracts 3 entries and 10
        // KB.
        return updatePartialL2CacheCount(-Math.abs(count), -Math.abs(sizeInKb));
    }

    /**
     * This method is atomic only for this cluster manager.
     * 
     * @return 1 if successful. 0 if failed
     * @throws DataAccessException
     */
    public int updatePartialL2CacheCount(int count, int sizeInKb)
            throws DataAccessException
    {
        int rowUpdated = 0;

        // Failures are logged and give 0; despite the throws clause, nothing from the update
        // reaches the caller. resetPartialL2CacheCount, addOpCount and the reset and clear methods
        // follow the same rule.
        try
        {
            rowUpdated = jt.update(
                                   PARTIAL_L2CACHE_COUNT_TABLE_UPDATE,
                                   new Object[] { count, sizeInKb }, new int[] {
                                           Types.INTEGER, Types.INTEGER });
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    /**
     * Resets the entry count and total size for this cm's repository.
     * 
     * @return 1 if successful. 0 if failed
     * @throws DataAccessException
     */
    public int resetPartialL2CacheCount() throws DataAccessException
    {
        int rowUpdated = 0;

        try
        {
            rowUpdated = jt.update(PARTIAL_L2CACHE_COUNT_TABLE_RESET);
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    /**
     * @return the total number of entries and the total size of those entries
     *         in the CM's cache area
     * @throws DataAccessException
     */
    public L2CacheRepositoryInfo getL2CacheCount() throws DataAccessException
    {
        return CacheMgrCommonDbTables.getL2CacheCount(jt);
    }

    /**
     * Updates the values in the cache counter table. Will overwrite any values
     * or increments of values.
     * 
     * @return 1 if successful.
     */
    public int replaceL2CacheCount(int count, int sizeInKb)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.replaceL2CacheCount(jt, count, sizeInKb);
    }

    public long getL2CacheSampleTimestamp() throws DataAccessException
    {
        return CacheMgrCommonDbTables.getL2CacheSampleTimestamp(jt);
    }

    public int updateL2CacheSampleTimestamp(long timestamp)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.updateL2CacheSampleTimestamp(jt,
                                                                   timestamp);
    }

    public List<L2CacheInfo> getL2CacheSampleData() throws DataAccessException
    {
        return CacheMgrCommonDbTables.getL2CacheSample(jt);
    }

    /**
     * @return A List sorted by order of the timestamp
     * @throws DataAccessException
     */
    public List<L2CacheInfo> getL2CacheSampleDataOrderByTime()
            throws DataAccessException
    {
        List<L2CacheInfo> retVals = getL2CacheSampleData();
        // Sorts the returned list in place, so getL2CacheSample must return a modifiable list or
        // Collections.sort throws UnsupportedOperationException.
        Collections.sort(retVals, L2CacheInfo.DescendingTimestampComparator);

        return retVals;
    }

    /**
     * @return A List sorted by order of the size
     * @throws DataAccessException
     */
    public List<L2CacheInfo> getL2CacheSampleDataOrderBySize()
            throws DataAccessException
    {
        List<L2CacheInfo> retVals = getL2CacheSampleData();
        Collections.sort(retVals, L2CacheInfo.DescendingSizeComparator);

        return retVals;
    }

    /**
     * The registered list is refilled in place, before the database write, so holders of that
     * reference see the new sample even if the write then fails. Passing the registered list
     * itself empties it: clear runs before addAll, and the database then receives an empty list.
     */
    public int updateL2CacheSampleInfo(List<L2CacheInfo> cacheSampleInfo)
            throws DataAccessException
    {
        if (registeredCacheSampleInfo != null)
        {
            registeredCacheSampleInfo.clear();
            registeredCacheSampleInfo.addAll(cacheSampleInfo);
        }

        return CacheMgrCommonDbTables.updateL2CacheSample(jt, cacheSampleInfo);
    }

    public int addSubmitOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.SUBMIT);
    }

    public int addFinalizedOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.FINALIZE);
    }

    public int addAbortedOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.ABORT);
    }

    public int addInvalidatedForDeleteOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE);
    }

    public int addInvalidatedForUpdateOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE);
    }

    public int addRegeneratedOpCount() throws DataAccessException
    {
        return addOpCount(L2CacheOpCountInfo.OP.REGENERATE);
    }

    private int addOpCount(L2CacheOpCountInfo.OP op) throws DataAccessException
    {
        int rowUpdated = 0;

        try
        {
            rowUpdated = jt.update(
                                   OPERATION_COUNT_TABLE_ADD_COUNT,
                                   new Object[] { op.toString() },
                                   new int[] { Types.VARCHAR });
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    public long getCMOpCounts(L2CacheOpCountInfo.OP op)
            throws DataAccessException
    {
        // queryForObject needs exactly one matching row. The CAT_CM code is bound as CHAR to match
        // the CHAR(1) column.
        return ((BigDecimal)jt.queryForObject(
                                              OPERATION_COUNT_TABLE_SELECT_OP_COUNT,
                                              new Object[] { CAT_CM, op.toString() },
                                              new int[] { Types.CHAR,
                                                      Types.VARCHAR },
                                              BigDecimal.class)).longValue();
    }

    public long getOpCounts(L2CacheOpCountInfo.OP op)
            throws DataAccessException
    {
        return ((BigDecimal)jt.queryForObject(
                                              OPERATION_COUNT_TABLE_SELECT_OP_COUNT,
                                              new Object[] { CAT_ALL, op.toString() },
                                              new int[] { Types.CHAR,
                                                      Types.VARCHAR },
                                              BigDecimal.class)).longValue();
    }

    public L2CacheOpCountInfo getOpCounts() throws DataAccessException
    {
        List queryResults = jt.queryForList(OPERATION_COUNT_TABLE_SELECT_OP_COUNTS);
        L2CacheOpCountInfo opCountInfo = new L2CacheOpCountInfo();

        for (Object queryResult : queryResults)
        {
            Map row = (Map)queryResult;

            // Only CAT_ALL rows are read. An OPERATION value that matches no OP constant makes
            // valueOf throw IllegalArgumentException, and the cast assumes the driver returns
            // DECIMAL(19,0) as BigDecimal.
            opCountInfo.setCount(
                                 L2CacheOpCountInfo.OP.valueOf((String)row
                                         .get(VLOC_OP_COLUMN)),
                                 ((BigDecimal)(row.get(VLOC_COUNT_COLUMN)))
                                         .longValue());
        }

        return opCountInfo;
    }

    public L2CacheOpCountInfo getOpPendingCounts() throws DataAccessException
    {
        List queryResults = jt.queryForList(OPERATION_COUNT_TABLE_SELECT_PENDING_COUNT);
        L2CacheOpCountInfo opCountInfo = new L2CacheOpCountInfo();

        for (Object queryResult : queryResults)
        {
            Map row = (Map)queryResult;

            opCountInfo.setCount(
                                 L2CacheOpCountInfo.OP.valueOf((String)row
                                         .get(VLOC_OP_COLUMN)),
                                 ((BigDecimal)(row.get(VLOC_COUNT_COLUMN)))
                                         .longValue());
        }

        return opCountInfo;
    }

    public int updateOpTotalCounts(final L2CacheOpCountInfo opCountInfo)
            throws DataAccessException
    {
        int totalUpdated = 0;
        // Batch entry i is bound to opCountInfo.getOpEnum(i), and size() sets how many entries
        // run. An operation with no seeded row updates 0 rows and raises no error.
        int[] rowsUpdated = jt.batchUpdate(
                                           OPERATION_COUNT_TABLE_REPLACE_TOTAL_COUNT,
                                           new BatchPreparedStatementSetter()
                                           {
                                               public void setValues(
                                                       PreparedStatement ps,
                                                       int i) throws SQLException
                                               {
                                                   L2CacheOpCountInfo.OP opStr = opCountInfo.getOpEnum(i);

                                                   ps.setLong(1,
                                                              opCountInfo
                                                                      .getCount(opStr));
                                                   ps.setString(2,
                                                                opStr.toString());
                                               }

                                               public int getBatchSize()
                                               {
                                                   return opCountInfo.size();
                                               }
                                           });

        // Some drivers report Statement.SUCCESS_NO_INFO (-2) per batch entry, in which case this
        // sum is not a row count.
        for (int updated : rowsUpdated)
        {
            totalUpdated += updated;
        }

        return totalUpdated;
    }

    public int updateOpPendingCounts(final L2CacheOpCountInfo opCountInfo)
            throws DataAccessException
    {
        int totalUpdated = 0;
        // Same binding as the total update, but each count is added to the stored pending value,
        // not written over it.
        int[] rowsUpdated = jt.batchUpdate(
                                           OPERATION_COUNT_TABLE_UPDATE_PENDING_COUNT,
                                           new BatchPreparedStatementSetter()
                                           {
                                               public void setValues(
                                                       PreparedStatement ps,
                                                       int i) throws SQLException
                                               {
                                                   L2CacheOpCountInfo.OP opStr = opCountInfo.getOpEnum(i);

                                                   ps.setLong(1,
                                                              opCountInfo
                                                                      .getCount(opStr));
                                                   ps.setString(2,
                                                                opStr.toString());
                                               }

                                               public int getBatchSize()
                                               {
                                                   return opCountInfo.size();
                                               }
                                           });

        for (int updated : rowsUpdated)
        {
            totalUpdated += updated;
        }

        return totalUpdated;
    }

    /**
     * Resets all counters for ths cm operations. Does not reset any counters
     * for Pending or total operations.
     * 
     * @return the number of rows updated. 0 if failed.
     * @throws DataAccessException
     */
    public int resetCMOpCounts() throws DataAccessException
    {
        int rowUpdated = 0;

        try
        {
            rowUpdated = jt.update(OPERATION_COUNT_TABLE_RESET_CM);
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    /**
     * Resets the Pending and total operation counters and flags them as
     * reset, requesting the other cluster managers to also reset their
     * operation counters.
     * 
     * @return the number of rows updated. 0 if failed.
     * @throws DataAccessException
     */
    public int resetOpCounts() throws DataAccessException
    {
        int rowUpdated = 0;

        try
        {
            rowUpdated = jt.update(OPERATION_COUNT_TABLE_RESET);
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    /**
     * Clears the reset request flag on all operation counters.
     * 
     * @return the number of rows updated. 0 if failed.
     * @throws DataAccessException
     */
    public int clearResetOpCountsRequest() throws DataAccessException
    {
        int rowUpdated = 0;

        try
        {
            rowUpdated = jt.update(OPERATION_COUNT_TABLE_CLEAR_RESET);
        }
        catch (DataAccessException e)
        {
            log.error(e.getMessage(), e);
        }

        return rowUpdated;
    }

    /**
     * Checks whether a reset of the operation counters has been requested.
     * 
     * @return true if any operation counter is flagged for reset.
     * @throws DataAccessException
     */
    public boolean hasResetOpCountsRequest() throws DataAccessException
    {
        // Any flagged row is enough to report a pending reset request.
        return jt.queryForInt(OPERATION_COUNT_TABLE_RESET_REQUESTED) > 0;
    }

    /**
     * @return number of all elapsed time entries into this environment
     * @throws DataAccessException
     */
    public int getRegenElapsedTimeEntriesCount() throws DataAccessException
    {
        return CacheMgrCommonDbTables.getRegenElapsedTimeEntriesCount(jt);
    }

    /**
     * @return a <code>List</code> of all elapsed times for the regeneration
     *         operations.
     * @throws DataAccessException
     */
    public List<ElapsedTimeData> getRegenElapsedTimeEntries()
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.getRegenElapsedTimeEntries(jt);
    }

    /**
     * Adds entries into this environment for elapsed time entries for content
     * regeneration operations.
     * 
     * @param timestamp
     * @param elapsedTime
     * @return number of entries added successfully. 0 if failed
     * @throws DataAccessException
     */
    public int addRegenElapsedTimeEntry(long timestamp, int elapsedTime)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.addRegenElapsedTimeEntry(jt, timestamp,
                                                               elapsedTime);
    }

    /**
     * Adds entries into this environment for elapsed time entries for content
     * regeneration operations.
     * 
     * @param entries
     * @return number of entries added successfully. 0 if failed
     * @throws DataAccessException
     */
    public int addRegenElapsedTimeEntries(List<ElapsedTimeData> entries)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.addRegenElapsedTimeEntries(jt, entries);
    }

    /**
     * Removes entries from this environment for regeneration times.
     * 
     * @param entries
     * @return number of entries removed successfully. 0 if failed
     * @throws DataAccessException
     */
    public int removeRegenElapsedTimeEntries(List<ElapsedTimeData> entries)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.removeRegenElapsedTimeEntries(jt, entries);
    }

    /**
     * Removes all entries from this environment for regeneration times, based
     * on time from when the list was requested. Entries which were created when
     * the list was request will still be pending to be removed. All entries,
     * with the exception of possible new entries will be removed.
     * 
     * @param resetTime
     * @return number of entries removed successfully. 0 if failed
     * @throws DataAccessException
     */
    public int removeAllRegenElapsedTimeEntries(long resetTime)
            throws DataAccessException
    {
        return CacheMgrCommonDbTables.removeAllRegenElapsedTimeEntries(jt,
                                                                       resetTime);
    }

    /**
     * Unconditionally removes all entries from this environment for regeneration
     * times. Will remove all entries including new entries. 
     * 
     * @return number of entries removed successfully. 0 if failed
     * @throws DataAccessException
     */
    public int removeAllRegenElapsedTimeEntries() throws DataAccessException
    {
        return CacheMgrCommonDbTables.removeAllRegenElapsedTimeEntries(jt);
    }

    /**
     * @return Returns the time after the tables were purged.
     * @throws DataAccessException
     */
    public long getRegenResetTime() throws DataAccessException
    {
        return CacheMgrCommonDbTables.getRegenResetTime(jt);
    }

    /**
     * Sets the time after the last purge.
     * @throws DataAccessException
     */
    public void setRegenResetTime(long resetTime) throws DataAccessException
    {
        CacheMgrCommonDbTables.setRegenResetTime(jt, resetTime);
    }

    /**
     * Resets the time after the last purge.
     * @throws DataAccessException
     */
    public void resetRegenResetTime() throws DataAccessException
    {
        CacheMgrCommonDbTables.resetRegenResetTime(jt);
    }

    /**
     * Starts the cache file manager thread unless one is already running.
     */
    private boolean startCacheFileMgrThread()
    {
        // tryAcquire does not block, so a tick that finds the permit taken is skipped, not queued.
        // The null check keeps ticks from starting anything before init has built the thread
        // object.
        if ((cacheFileMgrThread != null)
                && semaphoreForCacheFileMgrThread.tryAcquire())
        {
            Thread daemonThread = new Thread(CACHE_FILE_MGR_THREAD_GROUP,
                    cacheFileMgrThread, CACHE_FILE_MGR_THREAD_GROUP.getName());

            // Daemon, so a running manager thread does not hold up JVM exit.
            daemonThread.setDaemon(true);
            daemonThread.start();
            return true;
        }

        return false;
    }

    /**
     * Starts this threads file manager thread to manage any registered files
     * (for deletion) in the file manager for the database metadata.
     */
    private boolean startFileMgrThread()
    {
        // Called right after init and after every successful file entry insert. If a run already
        // holds the permit, the new row waits for a later run.
        if ((fileMgrThread != null) && semaphoreForFileMgrThread.tryAcquire())
        {
            Thread daemonThread = new Thread(FILE_MGR_THREAD_GROUP,
                    fileMgrThread, FILE_MGR_THREAD_GROUP.getName());

            daemonThread.setDaemon(true);
            daemonThread.start();

            return true;
        }

        return false;
    }

    /**
     * Creates the cluster manager tables and the common tables if they do not
     * exist yet.
     * 
     * @param jt
     *            the JDBC Template used to create the tables.
     */
    private static void createTables(JdbcTemplate jt)
            throws DataAccessException
    {
        Database.createTable(
                             jt,
                             CM_STATUS_TABLE,
                             DOES_CM_STATUS_TABLE_EXIST,
                             CREATE_CM_STATUS_TABLE,
                             CREATE_CM_STATUS_TABLE_INDEXES,
                             INIT_CM_STATUS_TABLE);

        Database.createTable(
                             jt,
                             FILES_TO_MANAGE_TABLE,
                             DOES_FILES_TO_MANAGE_TABLE_EXIST,
                             CREATE_FILES_TO_MANAGE_TABLE,
                             CREATE_FILES_TO_MANAGE_TABLE_INDEXES,
                             INIT_FILES_TO_MANAGE_TABLE);

        Database.createTable(
                             jt,
                             PARTIAL_L2CACHE_COUNT_TABLE,
                             DOES_PARTIAL_L2CACHE_COUNT_TABLE_EXIST,
                             CREATE_PARTIAL_L2CACHE_COUNT_TABLE,
                             CREATE_PARTIAL_L2CACHE_COUNT_TABLE_INDEXES,
                             INIT_PARTIAL_L2CACHE_COUNT_TABLE);

        Database.createTable(
                             jt,
                             OP_COUNT_TABLE,
                             DOES_OP_COUNT_TABLE_EXIST,
                             CREATE_OP_COUNT_TABLE,
                             CREATE_OP_COUNT_TABLE_INDEXES,
                             INIT_OP_COUNT_TABLE);

        // These tables are shared by all cluster managers, unlike the four above.
        CacheMgrCommonDbTables.createRegenElapsedTimeEntriesTable(jt); // Common
                                                                       // Table
                                                                       // for
                                                                       // All...
        CacheMgrCommonDbTables.createRegenResetTimeTable(jt); // Common Table
                                                              // for
                                                              // All...
        CacheMgrCommonDbTables.createL2CacheCountTable(jt); // Common Table for
                                                            // All...
        CacheMgrCommonDbTables.createL2CacheSampleTimestampTable(jt); // Common
                                                                      // Table
                                                                      // for
                                                                      // All...
        CacheMgrCommonDbTables.createL2CacheSampleTable(jt); // Common Table
                                                             // for All...
    }

    /**
     * Cancels the cache file manager timer task and the timer.
     */
    public synchronized void close()
    {
        // Only stops future ticks. A manager thread that is already running finishes on its own.
        cacheFileMgrTimerTask.cancel();
        timer.cancel();
    }
}
