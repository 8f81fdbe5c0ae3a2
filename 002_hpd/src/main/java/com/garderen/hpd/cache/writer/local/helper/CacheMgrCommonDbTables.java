/*
 * Stores cache-manager bookkeeping in several small database tables through a Spring JdbcTemplate:
 * per-regeneration elapsed times, a reset watermark, aggregate L2 cache counters, two timestamps
 * tied to L2 cache sampling and size estimation, a list of size samples, and an MRU timestamp.
 * Each table group has a create method that passes a row-count probe, the DDL, optional index
 * statements and optional seed inserts to Database.createTable, followed by getters and setters.
 * Most groups are single-row tables seeded at creation, and their UPDATE statements have no WHERE
 * clause, so they rely on that one seeded row. A table must be created before its other methods
 * are used, and every method takes the JdbcTemplate to run against.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.util.Database;
import com.garderen.hpd.util.UUIDFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Holds no instance state; every member is static, so the class serves only as a namespace for the
 * SQL and its helpers.
 */
public final class CacheMgrCommonDbTables
{

    /**
     * Used only by replaceL2CacheCount and updateL2CacheCount, which log database errors instead
     * of rethrowing them.
     */
    private static final Logger log = Logger.getLogger( CacheMgrCommonDbTables.class );

    private static final String REGEN_TIME_TABLE = "VGN_REGEN_TIME";

    private static final String VRT_UUID_COLUMN = "UUID";

    private static final String VRT_ELAPSED_TIME_COLUMN = "ELAPSED_TIME";

    private static final String VRT_UUID_INDEX = "VRT_UUID_IDX";

    /**
     * 36 is the length of a UUID's canonical text form (32 hex digits plus 4 hyphens), so the CHAR
     * column fits toString() output exactly, with no padding.
     */
    private static final int UUID_LENGTH = 36;

    /**
     * Counts the table's rows; it is the query handed to Database.createTable as the existence
     * check for this table.
     */
    private static final String DOES_REGEN_TIME_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + REGEN_TIME_TABLE;

    private static final String CREATE_REGEN_TIME_TABLE =
            "CREATE TABLE " + REGEN_TIME_TABLE + " (" +
            VRT_UUID_COLUMN + " CHAR(" + UUID_LENGTH + "), " +
            VRT_ELAPSED_TIME_COLUMN + " INT)";

    /**
     * The UUID index backs REGEN_TIME_TABLE_DELETE, which looks rows up by UUID.
     */
    private static final String[] CREATE_REGEN_TIME_TABLE_INDEXES = new String[] {
            "CREATE INDEX " + VRT_UUID_INDEX + " ON " + REGEN_TIME_TABLE + " (" + VRT_UUID_COLUMN + ")" };

    /**
     * Null means no seed rows, so this table starts empty, unlike the single-row tables below.
     */
    private static final String[] INIT_REGEN_TIME_TABLE = null;

    private static final String REGEN_TIME_TABLE_COUNT =
            "SELECT COUNT(*) FROM " + REGEN_TIME_TABLE;

    private static final String REGEN_TIME_TABLE_SELECT_ALL =
            "SELECT " + VRT_UUID_COLUMN + ", " + VRT_ELAPSED_TIME_COLUMN + " FROM " + REGEN_TIME_TABLE;

    private static final String REGEN_TIME_TABLE_INSERT =
            "INSERT INTO " + REGEN_TIME_TABLE + " (" +
            VRT_UUID_COLUMN + ", " +
            VRT_ELAPSED_TIME_COLUMN +
            ") VALUES (?, ?)";

    private static final String REGEN_TIME_TABLE_DELETE =
            "DELETE FROM " + REGEN_TIME_TABLE + " WHERE " + VRT_UUID_COLUMN + " = ?";

    private static final String REGEN_TIME_TABLE_CLEAR =
            "DELETE FROM " + REGEN_TIME_TABLE;

    /**
     * Sets up the elapsed-time table and its UUID index through the shared Database.createTable
     * helper.
     */
    public static final void createRegenElapsedTimeEntriesTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                REGEN_TIME_TABLE,
                DOES_REGEN_TIME_TABLE_EXIST,
                CREATE_REGEN_TIME_TABLE,
                CREATE_REGEN_TIME_TABLE_INDEXES,
                INIT_REGEN_TIME_TABLE );
    }

    public static final int getRegenElapsedTimeEntriesCount(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return jdbcTemplate.queryForInt( REGEN_TIME_TABLE_COUNT );
    }

    /**
     * Maps each row to an ElapsedTimeData built from the UUID text and the elapsed time. The casts
     * expect the driver to return CHAR as String and INT as Integer. The table has no timestamp
     * column, so any timestamp an entry reports has to come from these two values.
     */
    @SuppressWarnings("unchecked")
    public static final List<ElapsedTimeData> getRegenElapsedTimeEntries(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final List<Map<String, Object>> queryResults = jdbcTemplate.queryForList( REGEN_TIME_TABLE_SELECT_ALL );
        final List<ElapsedTimeData> values = new ArrayList<ElapsedTimeData>( queryResults.size() );
        for( Map<String, Object> row : queryResults )
        {
            final String uuidStr = (String)row.get( VRT_UUID_COLUMN );
            final Integer elapsedTime = (Integer)row.get( VRT_ELAPSED_TIME_COLUMN );
            values.add( new ElapsedTimeData( uuidStr, elapsedTime ) );
        }
        return values;
    }

    /**
     * Builds the row id from a time-based UUID for the given timestamp, so the row's time exists
     * only inside the UUID. Returns the JDBC row count for the single INSERT.
     */
    public static final int addRegenElapsedTimeEntry(final JdbcTemplate jdbcTemplate,
            final long timestamp,
            final int elapsedTime) throws DataAccessException
    {
        final Object[] params = new Object[] { UUIDFactory.getWeakTimeBasedUUID( timestamp ).toString(), elapsedTime };
        return jdbcTemplate.update( REGEN_TIME_TABLE_INSERT, params, new int[] { Types.VARCHAR, Types.INTEGER } );
    }

    /**
     * Inserts all entries in one JDBC batch and returns the sum of the per-statement counts. JDBC
     * allows a driver to report Statement.SUCCESS_NO_INFO (-2) instead of a count, and such a
     * value is added to the sum as it is.
     */
    public static final int addRegenElapsedTimeEntries(final JdbcTemplate jdbcTemplate, final List<ElapsedTimeData> entries) throws DataAccessException
    {
        int changeCount = 0;
        final int[] rowsUpdated = jdbcTemplate.batchUpdate( REGEN_TIME_TABLE_INSERT, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                // The batch index i runs from 0 to getBatchSize() - 1, so each list element maps
                // to exactly one INSERT.
                final ElapsedTimeData entry = entries.get( i );
                ps.setString( 1, entry.getId() );
                ps.setInt( 2, entry.getElapsedTime() );
            }

            @Override
            public int getBatchSize() {
                return entries.size();
            }
        } );

        for( int updated : rowsUpdated )
        {
            changeCount += updated;
        }

        return changeCount;
    }

    /**
     * Deletes by UUID in one batch and sums the deleted-row counts. For example, three entries
     * where one id is no longer in the table give counts [1, 1, 0], so the method returns 2. Two
     * entries with the same id delete once and count 0 the second time.
     */
    public static final int removeRegenElapsedTimeEntries(final JdbcTemplate jdbcTemplate, final List<ElapsedTimeData> entries) throws DataAccessException
    {
        int changeCount = 0;
        final int[] rowsUpdated = jdbcTemplate.batchUpdate( REGEN_TIME_TABLE_DELETE, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                final ElapsedTimeData entry = entries.get( i );
                ps.setString( 1, entry.getId() );
            }

            @Override
            public int getBatchSize() {
                return entries.size();
            }
        } );

        for( int updated : rowsUpdated )
        {
            changeCount += updated;
        }

        return changeCount;
    }

    /**
     * Reads every row, keeps those whose timestamp is at or before resetTime, and deletes them by
     * UUID. For example, with resetTime 1000 and entries at 900, 1000 and 1100, the first two are
     * deleted and the method returns 2. If nothing matches, it returns 0 without issuing a batch.
     * The read and the delete are separate statements.
     */
    public static final int removeAllRegenElapsedTimeEntries(final JdbcTemplate jdbcTemplate, final long resetTime) throws DataAccessException
    {
        final List<ElapsedTimeData> entries = getRegenElapsedTimeEntries( jdbcTemplate );
        final List<ElapsedTimeData> toBeRemoved = new ArrayList<ElapsedTimeData>( entries.size() );
        for( ElapsedTimeData data : entries )
        {
            if( data.getTimestamp() <= resetTime )
            {
                toBeRemoved.add( data );
            }
        }
        // Only entries no newer than the reset time are removed.
        return ( toBeRemoved.size() > 0 ) ? removeRegenElapsedTimeEntries( jdbcTemplate, toBeRemoved ) : 0;
    }

    /**
     * Deletes every row regardless of timestamp and returns the number of rows removed.
     */
    public static final int removeAllRegenElapsedTimeEntries(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return jdbcTemplate.update( REGEN_TIME_TABLE_CLEAR );
    }

    /**
     * A single-row table holding one watermark time, read and advanced by getRegenResetTime and
     * setRegenResetTime.
     */
    private static final String REGEN_RESET_TIME_TABLE = "VGN_REGEN_RESET_TIME";

    private static final String VRRT_TIMESTAMP_COLUMN = "TIMESTAMP";

    private static final String DOES_REGEN_RESET_TIME_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + REGEN_RESET_TIME_TABLE;

    /**
     * DECIMAL(19,0) holds any long, since Long.MAX_VALUE (9223372036854775807) has 19 digits.
     * Scale 0 means longValue() drops no fraction when the value is read back.
     */
    private static final String CREATE_REGEN_RESET_TIME_TABLE =
            "CREATE TABLE " + REGEN_RESET_TIME_TABLE + " (" +
            VRRT_TIMESTAMP_COLUMN + " DECIMAL(19,0))";

    private static final String[] CREATE_REGEN_RESET_TIME_TABLE_INDEXES = null;

    /**
     * Seeds the one row that the getter reads and the WHERE-less UPDATE changes. Without it, reads
     * find no row and updates change nothing.
     */
    private static final String[] INIT_REGEN_RESET_TIME_TABLE = new String[] {
            "INSERT INTO " + REGEN_RESET_TIME_TABLE + " (" + VRRT_TIMESTAMP_COLUMN + ") VALUES (0)" };

    private static final String REGEN_RESET_TIME_TABLE_SELECT =
            "SELECT " + VRRT_TIMESTAMP_COLUMN + " FROM " + REGEN_RESET_TIME_TABLE;

    /**
     * Has no WHERE clause, so it overwrites every row; with the single seeded row, that is the
     * stored value.
     */
    private static final String REGEN_RESET_TIME_TABLE_UPDATE =
            "UPDATE " + REGEN_RESET_TIME_TABLE + " SET " + VRRT_TIMESTAMP_COLUMN + " = ?";

    public static final void createRegenResetTimeTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                REGEN_RESET_TIME_TABLE,
                DOES_REGEN_RESET_TIME_TABLE_EXIST,
                CREATE_REGEN_RESET_TIME_TABLE,
                CREATE_REGEN_RESET_TIME_TABLE_INDEXES,
                INIT_REGEN_RESET_TIME_TABLE );
    }

    /**
     * queryForObject requires the SELECT to return exactly one row, which the seed insert
     * provides.
     */
    public static final long getRegenResetTime(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final BigDecimal val = jdbcTemplate.queryForObject(
                REGEN_RESET_TIME_TABLE_SELECT,
                BigDecimal.class );
        return val.longValue();
    }

    /**
     * Only moves the watermark forward. For example, with 500 stored, a call with 400 changes
     * nothing and a call with 600 stores 600. The read and the update are two separate statements.
     */
    public static final void setRegenResetTime(final JdbcTemplate jdbcTemplate, final long resetTime) throws DataAccessException
    {
        final long currVal = getRegenResetTime( jdbcTemplate );
        if( currVal < resetTime )
        {
            final Object[] params = new Object[] { resetTime };
            jdbcTemplate.update( REGEN_RESET_TIME_TABLE_UPDATE, params, new int[] { Types.DECIMAL } );
        }
    }

    /**
     * Skips the forward-only check in setRegenResetTime and puts back the seed value 0.
     */
    public static final void resetRegenResetTime(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        jdbcTemplate.update( REGEN_RESET_TIME_TABLE_UPDATE, new Object[] { 0 }, new int[] { Types.DECIMAL } );
    }

    private static final String L2CACHE_COUNT_TABLE = "VGN_L2CACHE_COUNT";

    private static final String VLC_NUM_ENTRIES_COLUMN = "NUM_ENTRIES";

    private static final String VLC_TOTAL_KB_COLUMN = "TOTAL_KB";

    private static final String DOES_L2CACHE_COUNT_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + L2CACHE_COUNT_TABLE;

    /**
     * Two INT counters in one seeded row. getL2CacheCount reads them; replaceL2CacheCount
     * overwrites them and updateL2CacheCount adds to them.
     */
    private static final String CREATE_L2CACHE_COUNT_TABLE =
            "CREATE TABLE " + L2CACHE_COUNT_TABLE + " (" +
            VLC_NUM_ENTRIES_COLUMN + " INT, " +
            VLC_TOTAL_KB_COLUMN + " INT)";

    private static final String[] CREATE_L2CACHE_COUNT_TABLE_INDEXES = null;

    private static final String[] INIT_L2CACHE_COUNT_TABLE = new String[] {
            "INSERT INTO " + L2CACHE_COUNT_TABLE + " (" + VLC_NUM_ENTRIES_COLUMN + ", " + VLC_TOTAL_KB_COLUMN + ") VALUES (0, 0)" };

    private static final String L2CACHE_COUNT_TABLE_SELECT =
            "SELECT " + VLC_NUM_ENTRIES_COLUMN + ", " + VLC_TOTAL_KB_COLUMN + " FROM " + L2CACHE_COUNT_TABLE;

    /**
     * Adds the parameters to the stored values, so negative arguments decrease them. For example,
     * stored (10, 200) followed by update(2, 30) gives (12, 230), and then update(-1, -5) gives
     * (11, 225).
     */
    private static final String L2CACHE_COUNT_TABLE_UPDATE =
            "UPDATE " + L2CACHE_COUNT_TABLE + " SET " +
            VLC_NUM_ENTRIES_COLUMN + " = " + VLC_NUM_ENTRIES_COLUMN + " + ?, " +
            VLC_TOTAL_KB_COLUMN + " = " + VLC_TOTAL_KB_COLUMN + " + ?";

    /**
     * Sets absolute values instead of adding deltas.
     */
    private static final String L2CACHE_COUNT_TABLE_REPLACE =
            "UPDATE " + L2CACHE_COUNT_TABLE + " SET " +
            VLC_NUM_ENTRIES_COLUMN + " = ?, " +
            VLC_TOTAL_KB_COLUMN + " = ?";

    public static final void createL2CacheCountTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                L2CACHE_COUNT_TABLE,
                DOES_L2CACHE_COUNT_TABLE_EXIST,
                CREATE_L2CACHE_COUNT_TABLE,
                CREATE_L2CACHE_COUNT_TABLE_INDEXES,
                INIT_L2CACHE_COUNT_TABLE );
    }

    /**
     * queryForMap needs exactly one row. Both columns are cast to Integer, the type the driver is
     * expected to return for INT.
     */
    public static final L2CacheRepositoryInfo getL2CacheCount(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        @SuppressWarnings("unchecked")
        final Map<String, Object> queryResult = jdbcTemplate.queryForMap( L2CACHE_COUNT_TABLE_SELECT );
        return new L2CacheRepositoryInfo(
                ((Integer)queryResult.get( VLC_NUM_ENTRIES_COLUMN )).intValue(),
                ((Integer)queryResult.get( VLC_TOTAL_KB_COLUMN )).intValue() );
    }

    /**
     * Overwrites both counters with count and sizeInKb, and returns the number of rows changed,
     * which is 1 when the seeded row is present.
     */
    public static final int replaceL2CacheCount(final JdbcTemplate jdbcTemplate, final int count, final int sizeInKb) throws DataAccessException
    {
        final Object[] params = new Object[] { count, sizeInKb };
        int rowUpdated = 0;
        try
        {
            rowUpdated = jdbcTemplate.update( L2CACHE_COUNT_TABLE_REPLACE, params, new int[] { Types.INTEGER, Types.INTEGER } );
        }
        catch( DataAccessException e )
        {
            // Errors are logged, not propagated; 0 rows are reported then.
            log.error( e.getMessage(), e );
        }
        return rowUpdated;
    }

    /**
     * Adds count and sizeInKb to the stored counters in a single UPDATE, so the database performs
     * the arithmetic on its current values.
     */
    public static final int updateL2CacheCount(final JdbcTemplate jdbcTemplate, final int count, final int sizeInKb) throws DataAccessException
    {
        final Object[] params = new Object[] { count, sizeInKb };
        int rowUpdated = 0;
        try
        {
            rowUpdated = jdbcTemplate.update( L2CACHE_COUNT_TABLE_UPDATE, params, new int[] { Types.INTEGER, Types.INTEGER } );
        }
        catch( DataAccessException e )
        {
            // Errors are logged, not propagated; 0 rows are reported then.
            log.error( e.getMessage(), e );
        }
        return rowUpdated;
    }

    private static final String L2CACHE_SAMPLE_TIMESTAMP_TABLE = "VGN_L2CACHESAMPLE_TIMESTAMP";

    private static final String VLT_TIMESTAMP_COLUMN = "TIMESTAMP";

    private static final String DOES_L2CACHE_SAMPLE_TIMESTAMP_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + L2CACHE_SAMPLE_TIMESTAMP_TABLE;

    private static final String CREATE_L2CACHE_SAMPLE_TIMESTAMP_TABLE =
            "CREATE TABLE " + L2CACHE_SAMPLE_TIMESTAMP_TABLE + " (" +
            VLT_TIMESTAMP_COLUMN + " DECIMAL(19,0))";

    private static final String[] CREATE_L2CACHE_SAMPLE_TIMESTAMP_TABLE_INDEXES = null;

    /**
     * Seeds the single row with the quoted literal '0', which the database has to convert to the
     * DECIMAL column; the other seed inserts use an unquoted 0.
     */
    private static final String[] INIT_L2CACHE_SAMPLE_TIMESTAMP_TABLE = new String[] {
            "INSERT INTO " + L2CACHE_SAMPLE_TIMESTAMP_TABLE + " (" + VLT_TIMESTAMP_COLUMN + ") VALUES ('0')" };

    private static final String L2CACHE_SAMPLE_TIMESTAMP_TABLE_SELECT =
            "SELECT " + VLT_TIMESTAMP_COLUMN + " FROM " + L2CACHE_SAMPLE_TIMESTAMP_TABLE;

    private static final String L2CACHE_SAMPLE_TIMESTAMP_TABLE_UPDATE =
            "UPDATE " + L2CACHE_SAMPLE_TIMESTAMP_TABLE + " SET " + VLT_TIMESTAMP_COLUMN + " = ?";

    public static final void createL2CacheSampleTimestampTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                L2CACHE_SAMPLE_TIMESTAMP_TABLE,
                DOES_L2CACHE_SAMPLE_TIMESTAMP_TABLE_EXIST,
                CREATE_L2CACHE_SAMPLE_TIMESTAMP_TABLE,
                CREATE_L2CACHE_SAMPLE_TIMESTAMP_TABLE_INDEXES,
                INIT_L2CACHE_SAMPLE_TIMESTAMP_TABLE );
    }

    /**
     * Requires exactly one row and returns its DECIMAL value as a long.
     */
    public static final long getL2CacheSampleTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final BigDecimal val = jdbcTemplate.queryForObject(
                L2CACHE_SAMPLE_TIMESTAMP_TABLE_SELECT,
                BigDecimal.class );
        return val.longValue();
    }

    /**
     * Overwrites the stored timestamp unconditionally; unlike setRegenResetTime, an older value
     * replaces a newer one. Returns the number of rows changed.
     */
    public static final int updateL2CacheSampleTimestamp(final JdbcTemplate jdbcTemplate, final long timestamp) throws DataAccessException
    {
        final Object[] params = new Object[] { timestamp };
        return jdbcTemplate.update( L2CACHE_SAMPLE_TIMESTAMP_TABLE_UPDATE, params, new int[] { Types.DECIMAL } );
    }

    /**
     * Delegates to updateL2CacheSampleTimestamp with 0, the same value the seed insert writes.
     */
    public static final int resetL2CacheSampleTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return updateL2CacheSampleTimestamp( jdbcTemplate, 0 );
    }

    private static final String L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE = "VGN_L2CACHE_SIZE_ESTIMATION_TIMESTAMP";

    private static final String VLSET_TIMESTAMP_COLUMN = "TIMESTAMP";

    private static final String DOES_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE;

    private static final String CREATE_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE =
            "CREATE TABLE " + L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE + " (" +
            VLSET_TIMESTAMP_COLUMN + " DECIMAL(19,0))";

    private static final String[] CREATE_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_INDEXES = null;

    /**
     * Seeds one row with '0' so the getter and the WHERE-less UPDATE have a row to act on.
     */
    private static final String[] INIT_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE = new String[] {
            "INSERT INTO " + L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE + " (" + VLSET_TIMESTAMP_COLUMN + ") VALUES ('0')" };

    private static final String L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_SELECT =
            "SELECT " + VLSET_TIMESTAMP_COLUMN + " FROM " + L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE;

    private static final String L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_UPDATE =
            "UPDATE " + L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE + " SET " + VLSET_TIMESTAMP_COLUMN + " = ?";

    public static final void createL2CacheSizeEstimationTimestampTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE,
                DOES_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_EXIST,
                CREATE_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE,
                CREATE_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_INDEXES,
                INIT_L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE );
    }

    /**
     * Same single-row read as getL2CacheSampleTimestamp, applied to the size-estimation table.
     */
    public static final long getL2CacheSizeEstimationTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final BigDecimal val = jdbcTemplate.queryForObject(
                L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_SELECT,
                BigDecimal.class );
        return val.longValue();
    }

    /**
     * Overwrites the stored timestamp with no ordering check and returns the rows changed.
     */
    public static final int updateL2CacheSizeEstimationTimestamp(final JdbcTemplate jdbcTemplate, final long timestamp) throws DataAccessException
    {
        final Object[] params = new Object[] { timestamp };
        return jdbcTemplate.update( L2CACHE_SIZE_ESTIMATION_TIMESTAMP_TABLE_UPDATE, params, new int[] { Types.DECIMAL } );
    }

    /**
     * Sets the stored timestamp back to 0, the seed value.
     */
    public static final int resetL2CacheSizeEstimationTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return updateL2CacheSizeEstimationTimestamp( jdbcTemplate, 0 );
    }

    private static final String L2CACHE_SAMPLE_TABLE = "VGN_L2CACHESAMPLE";

    private static final String VL_TIMESTAMP_COLUMN = "TIMESTAMP";

    private static final String VL_SIZE_KB_COLUMN = "SIZE_KB";

    private static final String DOES_L2CACHE_SAMPLE_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + L2CACHE_SAMPLE_TABLE;

    /**
     * A multi-row table of (timestamp, size in KB) pairs. It has no index and no seed row, so it
     * starts empty.
     */
    private static final String CREATE_L2CACHE_SAMPLE_TABLE =
            "CREATE TABLE " + L2CACHE_SAMPLE_TABLE + " (" +
            VL_TIMESTAMP_COLUMN + " DECIMAL(19,0), " +
            VL_SIZE_KB_COLUMN + " INT)";

    private static final String[] CREATE_L2CACHE_SAMPLE_TABLE_INDEXES = null;

    private static final String[] INIT_L2CACHE_SAMPLE_TABLE = null;

    /**
     * Has no ORDER BY, so rows come back in whatever order the database returns them.
     */
    private static final String L2CACHE_SAMPLE_TABLE_SELECT_ALL =
            "SELECT " + VL_TIMESTAMP_COLUMN + ", " + VL_SIZE_KB_COLUMN + " FROM " + L2CACHE_SAMPLE_TABLE;

    private static final String L2CACHE_SAMPLE_TABLE_INSERT =
            "INSERT INTO " + L2CACHE_SAMPLE_TABLE + " (" +
            VL_TIMESTAMP_COLUMN + ", " +
            VL_SIZE_KB_COLUMN +
            ") VALUES (?, ?)";

    private static final String L2CACHE_SAMPLE_TABLE_CLEAR =
            "DELETE FROM " + L2CACHE_SAMPLE_TABLE;

    public static final void createL2CacheSampleTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                L2CACHE_SAMPLE_TABLE,
                DOES_L2CACHE_SAMPLE_TABLE_EXIST,
                CREATE_L2CACHE_SAMPLE_TABLE,
                CREATE_L2CACHE_SAMPLE_TABLE_INDEXES,
                INIT_L2CACHE_SAMPLE_TABLE );
    }

    /**
     * Reads every sample. The timestamp arrives as BigDecimal for the DECIMAL(19,0) column and is
     * narrowed with longValue(); the size is cast to Integer.
     */
    @SuppressWarnings("unchecked")
    public static final List<L2CacheInfo> getL2CacheSample(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final List<Map<String, Object>> queryResults = jdbcTemplate.queryForList(
                L2CACHE_SAMPLE_TABLE_SELECT_ALL );
        final List<L2CacheInfo> cacheSampleInfo = new ArrayList<L2CacheInfo>( queryResults.size() );
        for( Map<String, Object> row : queryResults )
        {
            final BigDecimal ts = (BigDecimal)row.get( VL_TIMESTAMP_COLUMN );
            final int sizeInKb = ((Integer)row.get( VL_SIZE_KB_COLUMN )).intValue();
            cacheSampleInfo.add( new L2CacheInfo( ts.longValue(), sizeInKb ) );
        }
        return cacheSampleInfo;
    }

    /**
     * Replaces the table contents: it clears all rows first, then inserts the given samples in one
     * batch. It returns only the inserted count. For example, with 5 old rows and 3 samples the
     * table ends with 3 rows and the method returns 3. An empty list leaves the table empty and
     * returns 0. Whether a failed insert batch leaves the table cleared depends on the caller's
     * transaction, since the delete and the inserts are separate statements.
     */
    public static final int updateL2CacheSample(final JdbcTemplate jdbcTemplate, final List<L2CacheInfo> cacheSampleInfo) throws DataAccessException
    {
        int totalUpdated = 0;

        resetL2CacheSample( jdbcTemplate );
        // HSQLDB rejects an empty batch ("statement is not in batch mode").
        if( cacheSampleInfo.isEmpty() )
        {
            return totalUpdated;
        }

        final int[] rowsUpdated = jdbcTemplate.batchUpdate( L2CACHE_SAMPLE_TABLE_INSERT, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException
            {
                final L2CacheInfo cacheInfo = cacheSampleInfo.get( i );
                // Binds the long timestamp to the DECIMAL(19,0) column, which can hold any long.
                ps.setLong( 1, cacheInfo.getTimestamp() );
                ps.setInt( 2, cacheInfo.getSizeInKb() );
            }

            @Override
            public int getBatchSize() {
                return cacheSampleInfo.size();
            }
        } );

        for( int updated : rowsUpdated )
        {
            totalUpdated += updated;
        }

        return totalUpdated;
    }

    /**
     * Deletes all samples and returns the number of rows removed. updateL2CacheSample also calls
     * it before inserting.
     */
    public static final int resetL2CacheSample(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return jdbcTemplate.update( L2CACHE_SAMPLE_TABLE_CLEAR );
    }

    private static final String MRU_TIMESTAMP_TABLE = "VGN_MRUCACHE_TIMESTAMP";

    private static final String VMT_TIMESTAMP_COLUMN = "TIMESTAMP";

    private static final String DOES_MRU_TIMESTAMP_TABLE_EXIST =
            "SELECT COUNT(*) FROM " + MRU_TIMESTAMP_TABLE;

    private static final String CREATE_MRU_TIMESTAMP_TABLE =
            "CREATE TABLE " + MRU_TIMESTAMP_TABLE + " (" +
            VMT_TIMESTAMP_COLUMN + " DECIMAL(19,0))";

    private static final String[] CREATE_MRU_TIMESTAMP_TABLE_INDEXES = null;

    /**
     * Seeds the single row with 0, which getMRUTimestamp returns until the first
     * updateMRUTimestamp call.
     */
    private static final String[] INIT_MRU_TIMESTAMP_TABLE = new String[] {
            "INSERT INTO " + MRU_TIMESTAMP_TABLE + " (" + VMT_TIMESTAMP_COLUMN + ") VALUES (0)" };

    private static final String MRU_TIMESTAMP_TABLE_SELECT =
            "SELECT " + VMT_TIMESTAMP_COLUMN + " FROM " + MRU_TIMESTAMP_TABLE;

    private static final String MRU_TIMESTAMP_TABLE_UPDATE =
            "UPDATE " + MRU_TIMESTAMP_TABLE + " SET " + VMT_TIMESTAMP_COLUMN + " = ?";

    public static final void createMRUTimestampTable(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        Database.createTable(
                jdbcTemplate,
                MRU_TIMESTAMP_TABLE,
                DOES_MRU_TIMESTAMP_TABLE_EXIST,
                CREATE_MRU_TIMESTAMP_TABLE,
                CREATE_MRU_TIMESTAMP_TABLE_INDEXES,
                INIT_MRU_TIMESTAMP_TABLE );
    }

    /**
     * Requires exactly one row and returns the stored milliseconds as a long.
     */
    public static final long getMRUTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        final BigDecimal val = jdbcTemplate.queryForObject(
                MRU_TIMESTAMP_TABLE_SELECT,
                BigDecimal.class );
        return val.longValue();
    }

    /**
     * Takes no timestamp argument; it writes the current wall-clock time from
     * System.currentTimeMillis() and overwrites the stored value even if that value is newer.
     */
    public static final int updateMRUTimestamp(final JdbcTemplate jdbcTemplate) throws DataAccessException
    {
        return jdbcTemplate.update( MRU_TIMESTAMP_TABLE_UPDATE, new Object[] { System.currentTimeMillis() }, new int[] { Types.DECIMAL } );
    }

}
