/*
 * Stores a contact timestamp for each UID, and reads and updates the MRU timestamp, in the
 * embedded database opened by CacheMruMgrDataSource. The constructor gets a data source, which
 * blocks until that database's file lock is held. It creates the tables once per database URL per
 * JVM under CREATE_TABLES, then deletes contact rows older than one day. Callers use the get,
 * update and remove methods and then call close(), which passes the data source to
 * EmbeddedDatabase.close and drops both references.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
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

public final class CacheMruMgrDBStore
{
    private final static Logger log = Logger.getLogger( CacheMruMgrDBStore.class );
    /**
     * Monitor guarding TABLES_CREATED_FOR, so that two constructors in the same JVM cannot both
     * run createTables for one URL.
     */
    private static final Object CREATE_TABLES = new Object();
    /**
     * URLs of the databases whose tables were created in this JVM; read and written only under
     * CREATE_TABLES.
     */
    private static final Set<String> TABLES_CREATED_FOR = new HashSet<String>();
    private DataSource datasource;
    private JdbcTemplate jt;
    private static final int UID_MAX_LENG = 128;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); rows with an older timestamp are removed on
     * construction.
     */
    private static final long OBSOLETE_AGE = 86400000L;

    private static final String CONTACT_TIME_TABLE = "VGN_CONTACT_TIME";

    private static final String VCT_UID_COLUMN = "UID";
    private static final String VCT_TIMESTAMP_COLUMN = "TIMESTAMP";
    private static final String DOES_CONTACT_TIME_TABLE_EXIST
                              = "SELECT COUNT(*) FROM " + CONTACT_TIME_TABLE;

    private static final String CREATE_CONTACT_TIME_TABLE =
        "CREATE TABLE " + CONTACT_TIME_TABLE + " (" +
             VCT_UID_COLUMN + " VARCHAR(" + UID_MAX_LENG + ") NOT NULL, " +
             VCT_TIMESTAMP_COLUMN + " DECIMAL(19,0))";

    private static final String[] CREATE_CONTACT_TIME_TABLE_INDEXES = null;

    private static final String[] INIT_CONTACT_TIME_TABLE = null;
    private static final String CONTACT_TIME_TABLE_SELECT = "SELECT " +
                                            VCT_TIMESTAMP_COLUMN + " FROM " + CONTACT_TIME_TABLE +
                                            " WHERE " + VCT_UID_COLUMN + " = ?";

    private static final String CONTACT_TIME_TABLE_INSERT =
        "INSERT INTO " + CONTACT_TIME_TABLE + "(" + VCT_UID_COLUMN + ", " +
                                                    VCT_TIMESTAMP_COLUMN + ")" +
                                               " VALUES (?, ?)";

    private static final String CONTACT_TIME_TABLE_DELETE = "DELETE FROM " + CONTACT_TIME_TABLE +
                                                 " WHERE " + VCT_UID_COLUMN + " = ?";

    private static final String CONTACT_TIME_TABLE_RM_OBSOLETE = "DELETE FROM " + CONTACT_TIME_TABLE +
                                                 " WHERE " + VCT_TIMESTAMP_COLUMN + " < ?";

    /**
     * A null config leaves datasource and jt null, so no data source is opened and no tables are
     * checked.
     */
    public CacheMruMgrDBStore(CacheManagerConfigInfo cacheMgrInfo) throws Exception
    {
        if (cacheMgrInfo != null)
        {
            datasource = CacheMruMgrDataSource.getDataSource(cacheMgrInfo);
            if (log.isDebugEnabled())
            {
                log.debug("obtained datasource");
            }
            jt = new JdbcTemplate(datasource);

            // If createTables throws, the URL is not added and the next construction tries again.
            synchronized (CREATE_TABLES)// only need construct once per database
            {
                // The cast holds because the data source comes from CacheMruMgrDataSource, which
                // builds a BasicDataSource subclass.
                final String url = ((BasicDataSource) datasource).getUrl();
                if (!TABLES_CREATED_FOR.contains(url))
                {
                    createTables(jt);
                    TABLES_CREATED_FOR.add(url);
                }
            }
            // Runs on every construction. With now = 1,000,000,000,000 ms, rows whose TIMESTAMP is
            // below 999,913,600,000 are deleted.
            removeObsoleteContactTimestamp();
        }
    }

    /*
     * Note that the timestamp value is in milliseconds
     * and represents time since the midnight, January 1, 1970 UTC
     */
    public long getMRUTimestamp()
        throws DataAccessException
    {
        return CacheMgrCommonDbTables.getMRUTimestamp(jt);
    }

    public int updateMRUTimestamp()
        throws DataAccessException
    {
        return CacheMgrCommonDbTables.updateMRUTimestamp(jt);
    }

    /*
     * Note that the timestamp value is in milliseconds
     * and represents time from the midnight, January 1, 1970 UTC
     */
    public long getContactTimestamp(String uid)
        throws DataAccessException
    {
        // Returns 0 when the UID has no row; if several rows match, the first one returned is
        // used.
        List<BigDecimal> results = jt.queryForList(CONTACT_TIME_TABLE_SELECT, new Object[]{uid}, BigDecimal.class);
        return (results.size() > 0)? results.get(0).longValue(): 0;
    }

    /**
     * return number of update success
     */
    public int updateContactTimestamp(final Map<String, Long> componentContactTime)
        throws DataAccessException
    {
        // Replaces each UID's row by deleting it and then inserting the new value. Only the insert
        // counts are summed, so {a→5, b→7} returns 2 when each insert reports one row. An empty
        // map runs both batches with size 0 and returns 0.
        int rowsAffected = 0;
        final String[] componentNames = componentContactTime.keySet().toArray(
                                                 new String[componentContactTime.size()]);

        jt.batchUpdate(CONTACT_TIME_TABLE_DELETE, new BatchPreparedStatementSetter() 
            {
                public void setValues(PreparedStatement ps, int i)
                    throws SQLException
                {
                    ps.setString(1, componentNames[i]);
                }
                public int getBatchSize() 
                {
                    return componentNames.length;
                }
            });
        
        int[] rowsUpdated = jt.batchUpdate(CONTACT_TIME_TABLE_INSERT, new BatchPreparedStatementSetter() 
            {
                public void setValues(PreparedStatement ps, int i)
                    throws SQLException
                {
                    ps.setString(1, componentNames[i]);
                    // Map values must be non-null, since setLong unboxes them.
                    ps.setLong(2, componentContactTime.get(componentNames[i]));
                }
                public int getBatchSize() 
                {
                    return componentNames.length;
                }
            });
        for (int updated: rowsUpdated)
        {
            rowsAffected += updated;
        }
        return rowsAffected;
    }

    /**
     * return 1 if success
     */
    public int removeContactTimestamp(String uid)
        throws DataAccessException
    {
        // Returns the number of rows deleted, which is 0 when the UID has no row.
        return jt.update(CONTACT_TIME_TABLE_DELETE, new Object[]{uid}, new int[]{Types.VARCHAR});
    }

    /**
     * return number of obsolete rows removed
     */
    private int removeObsoleteContactTimestamp()
        throws DataAccessException
    {
        return jt.update(CONTACT_TIME_TABLE_RM_OBSOLETE, new Object[]{System.currentTimeMillis() - OBSOLETE_AGE}, new int[]{Types.DECIMAL});
    }

    /**
     * Creates the contact-time table and the MRU timestamp table through the shared helpers.
     */
    private static void createTables(final JdbcTemplate jt)
        throws DataAccessException
    {
        Database.createTable(jt, CONTACT_TIME_TABLE, DOES_CONTACT_TIME_TABLE_EXIST,
           CREATE_CONTACT_TIME_TABLE, CREATE_CONTACT_TIME_TABLE_INDEXES, INIT_CONTACT_TIME_TABLE);
        CacheMgrCommonDbTables.createMRUTimestampTable(jt);
    }

    // closing the datasource closes the db connection -- effectively
    synchronized public void close() throws SQLException
    {
        // Synchronized so that concurrent closes on one instance run one at a time. Afterwards the
        // instance has no template, and its query methods cannot be used.
        EmbeddedDatabase.close(datasource, true, false);
        jt = null;
        datasource = null;
    }
}
