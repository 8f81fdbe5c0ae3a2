/*
 * Stores the shared most-recently-used list of cache addresses in one database table, wiping it
 * and rewriting it as a whole, and returns it sorted newest first. The constructor builds a
 * JdbcTemplate over a per-manager datasource and creates the MRU table and the common MRU
 * timestamp table once per database URL. Each write that inserts at least one row also advances
 * the common timestamp, which getMRUTimestamp reads back. close releases the datasource and leaves
 * the instance without a template.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public final class SharedMruDBStore {

  private static final Logger              log                                 = Logger.getLogger(SharedMruDBStore.class);
  // constants, statics, enums, etc
  private static final Object              CREATE_TABLES                       = new Object();
  /**
   * Tables are created once per database and loaded class. If createTables throws, the URL is not
   * added and the next construction tries again.
   */
  private static final Set<String>         TABLES_CREATED_FOR                  = new HashSet<String>();

  // instance variables
  private DataSource datasource;
  /**
   * Both the template and the datasource stay null when the config is null, and they are cleared
   * again by close.
   */
  private JdbcTemplate           jt;

  // SQL statements, variable names, literals, etc
  private static final int MAX_CACHE_ADDR_LEN                  = 1000;

  // Variable names
  private static final String L2CACHE_MRU_TABLE              = "VGN_L2CACHE_MRU";
  private static final String VLM_ADDRESS_COLUMN             = "ADDRESS";
  private static final String VLM_LAST_ACCESS_COLUMN         = "LAST_ACCESS";

  private static final String DOES_L2CACHE_MRU_TABLE_EXIST   = "SELECT COUNT(*) FROM VGN_L2CACHE_MRU";
  /**
   * Addresses longer than MAX_CACHE_ADDR_LEN characters do not fit the ADDRESS column.
   */
  private static final String CREATE_L2CACHE_MRU_TABLE       = "CREATE TABLE VGN_L2CACHE_MRU (ADDRESS VARCHAR("
                                                                     + MAX_CACHE_ADDR_LEN
                                                                     + ") NOT NULL, LAST_ACCESS DECIMAL(19,0))";
  private static final String[] CREATE_L2CACHE_MRU_TABLE_INDEXES = null;
  private static String[] INIT_L2CACHE_MRU_TABLE = null;

  // Fetch VLM information
  private static final String  L2CACHE_MRU_TABLE_SELECT_ALL                = "SELECT " + VLM_ADDRESS_COLUMN + ", " + VLM_LAST_ACCESS_COLUMN
                                                                                   + " FROM " + L2CACHE_MRU_TABLE;

  // Insert VLM information
  private static final String  L2CACHE_MRU_TABLE_INSERT                    = "INSERT INTO " + L2CACHE_MRU_TABLE + " (" + VLM_ADDRESS_COLUMN
                                                                                   + ", " + VLM_LAST_ACCESS_COLUMN + ") VALUES (?, ?)";
  private static final String  L2CACHE_MRU_TABLE_TRUNCATE                  = "DELETE FROM " + L2CACHE_MRU_TABLE;

  public SharedMruDBStore(CacheManagerConfigInfo cacheMgrInfo) throws Exception {
    if (cacheMgrInfo != null) {
      datasource = SharedMruDataSource.getDataSource(cacheMgrInfo);
      if (log.isDebugEnabled()) {
        log.debug("obtained datasource");
      }

      jt = new JdbcTemplate(datasource);

      synchronized (CREATE_TABLES) {
        // The JDBC URL is the key, so each distinct database gets its tables created once per
        // loaded class; the datasource has to be a BasicDataSource for this cast.
        final String url = ((BasicDataSource) datasource).getUrl();
        if (!TABLES_CREATED_FOR.contains(url)) {
          createTables(jt);
          TABLES_CREATED_FOR.add(url);
        }
      }
    }
  }
  
  public long getMRUTimestamp() throws DataAccessException {
    return CacheMgrCommonDbTables.getMRUTimestamp(jt);
  }

  private int updateMRUTimestamp() throws DataAccessException {
    return CacheMgrCommonDbTables.updateMRUTimestamp(jt);
  }

  public List<MruEntry> getCacheMru() throws DataAccessException {
    List results = jt.queryForList(L2CACHE_MRU_TABLE_SELECT_ALL);
    List<MruEntry> mruList = new ArrayList<MruEntry>(results.size());
    for (Iterator it = results.iterator(); it.hasNext();) {
      Map row = (Map) it.next();
      // LAST_ACCESS is read as BigDecimal because the column is DECIMAL(19,0), and it is narrowed
      // to a long.
      mruList.add(new MruEntry((String) row.get(VLM_ADDRESS_COLUMN), ((BigDecimal) row.get(VLM_LAST_ACCESS_COLUMN)).longValue(),
              true));
    }
    Collections.sort(mruList, MruEntry.DescendingTimeComparator);
    return mruList;
  }

  public int updateCacheMru(final Map<String, Long> mru) throws DataAccessException {
    int rowsAffected = 0;
    // The keys are copied into an array so that batch index i names the same address in setValues
    // and in getBatchSize.
    final String[] addrs = mru.keySet().toArray(new String[mru.size()]);

    // The table is emptied first so it mirrors the map exactly; an empty map leaves it empty,
    // returns 0 and does not touch the timestamp.
    jt.update(L2CACHE_MRU_TABLE_TRUNCATE);

    int[] rowsUpdated = jt.batchUpdate(L2CACHE_MRU_TABLE_INSERT, new BatchPreparedStatementSetter() {
      public void setValues(PreparedStatement ps, int i) throws SQLException {
        ps.setString(1, addrs[i]);
        ps.setLong(2, mru.get(addrs[i]).longValue());
      }

      public int getBatchSize() {
        return addrs.length;
      }
    });
    // Per-row counts are summed. A row reported as Statement.SUCCESS_NO_INFO (-2) counts as one
    // inserted row.
    for (int rows : rowsUpdated)
      rowsAffected += (rows == Statement.SUCCESS_NO_INFO) ? 1 : rows;
    // The shared timestamp advances only when at least one row was inserted.
    if (rowsAffected > 0){
      updateMRUTimestamp();
    }
    return rowsAffected;
  }

  private static void createTables(JdbcTemplate jt) throws DataAccessException {
	  // Also creates the common MRU timestamp table that getMRUTimestamp and updateMRUTimestamp
	  // read and write.
	  Database.createTable(jt, L2CACHE_MRU_TABLE, DOES_L2CACHE_MRU_TABLE_EXIST, CREATE_L2CACHE_MRU_TABLE, CREATE_L2CACHE_MRU_TABLE_INDEXES, INIT_L2CACHE_MRU_TABLE);
    CacheMgrCommonDbTables.createMRUTimestampTable(jt);
  }

  /**
   * Synchronized so that two callers do not close the same datasource at once; afterwards this
   * instance has no template for further queries.
   */
  public synchronized void close() throws SQLException {
    EmbeddedDatabase.close(datasource, true, false);
    jt = null;
    datasource = null;
  }

}
