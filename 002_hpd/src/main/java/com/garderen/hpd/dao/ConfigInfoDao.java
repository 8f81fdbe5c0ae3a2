package com.garderen.hpd.dao;

import com.garderen.hpd.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** POJO DAO Layer */
public class ConfigInfoDao {

    /**
     * Only the DAO methods below touch the vgn_config_info table; the getters and setters
     * themselves do no I/O.
     */
    private static final Logger log = Logger.getLogger( ConfigInfoDao.class );
    
    /**
     * Table Name: vgn_config_info
     */
    public static final String TABLE_NAME = "vgn_config_info";
    
    /**
     * Table column names
     */
    public static final String COL_NAME = "name";
    public static final String COL_CREATED = "created";
    public static final String COL_VERSION = "version";
    public static final String COL_XML     = "xml";


    // constants -----------------------------------------------------------
    
    public static final String NAME_DEFAULT = "default";

    
    // instance data -------------------------------------------------------
    
    /**
     * Column [name]; defaults to "default".
     */
    private String name;
    /**
     * An unnamed instance reads and writes the "default" row, which is the row find() loads.
     */
    public String getName() {
        return name != null ? name : NAME_DEFAULT;
    }
    public void setName( String name ) {
        this.name = name;
    }
    
    /**
     * Column [created]; defaults to the current time.
     */
    private Date created;
    /**
     * When unset, this returns a new Date on every call. insert and toString may therefore show
     * different times.
     */
    public Date getCreated() {
        return created != null ? created : new Date();
    }
    public void setCreated( Date created ) {
        this.created = created;
    }
    
    /**
     * Column [version]; defaults to '7.0'.
     */
    private String version = "7.0";
    /**
     * Starts as "7.0", the same literal that upgradeConfigVersionInfo writes to every row.
     */
    public String getVersion() {
        return version;
    }
    public void setVersion( String version ) {
        this.version = version;
    }
    
    /**
     * Column [xml].
     */
    private String xml;
    public String getXml() {
        return xml;
    }
    public void setXml( String xml ) {
        this.xml = xml;
    }
    
    /**
     * Data Source
     */
    private DataSource dataSource;
    /**
     * Every operation fetches the data source through this accessor, via Util.notNull.
     */
    public DataSource getDataSource() {
        return Util.notNull("dataSource",dataSource);
    }
    public void setDataSource( DataSource ds ) {
        this.dataSource = ds;
    }
    
    
    // operations ----------------------------------------------------------
    
    
    //====================================================================
    // replace row for this object
    //====================================================================
    public void commit() {
        // Replace is done as delete-by-name followed by insert, so it works whether or not the row
        // already exists. Any existing rows with this name are removed first.
        delete( getDataSource(), getName() );
        insert( getDataSource(), this );
    }
    
    //====================================================================
    // select row with this name
    //====================================================================
    public boolean exists() {
        // True only when exactly one row has this name. Duplicates give false.
        return exists( getDataSource(), getName() );
    }
    
    //====================================================================
    // delete row with this name
    //====================================================================
    public int delete() {
        return delete( getDataSource(), getName() );
    }
    
    //====================================================================
    // delete row with this name (static)
    //====================================================================
    /**
     * Delete config where name == name.  If name is null then treated as wildcard.
     * @param ds
     * @param name
     * @return number of rows affected
     */
    public static int deleteByName( DataSource ds, String name ) {
        // A null name deletes every row in the table.
        return delete( ds, name );
    }
    
    
    //====================================================================
    // deleted all rows
    //====================================================================
    /**
     * Delete all record from config table.
     * @param ds
     * @return number of rows affected
     */
    public static int deleteAll( DataSource ds ) {
        return delete( ds, null );
    }
    
    
    //====================================================================
    // select row for a specific name (static)
    //====================================================================
    /**
     * Find config that matches the specified name.
     */
    public static ConfigInfoDao findByName( DataSource ds, String name ) {
        // Returns null both when no row matches and when more than one does.
        List<ConfigInfoDao> daos = select( ds, name );
        if( daos.size() == 1 ) {
            return daos.get(0);
        } else {
            return null;
        }
    }
    
    //====================================================================
    // select default row (static)
    //====================================================================
    public static ConfigInfoDao find( DataSource ds ) {
        return ConfigInfoDao.findByName( ds, NAME_DEFAULT );
    }
    
    //====================================================================
    // select all rows (static)
    //====================================================================
    public static List<ConfigInfoDao> findAll( DataSource ds ) {
        // Passing null to select drops the name filter, so every row is returned.
        return select(ds,null);
    }
    
    
    //====================================================================
    // upgrade
    //====================================================================
    public static int upgradeConfigVersionInfo( DataSource ds ) {
        
        // No where clause, so every row is set to "7.0". Returns the number of rows changed.
        final String SQL = "update "+TABLE_NAME+" set version = ?";
        
        JdbcTemplate jt = new JdbcTemplate( ds );
        return jt.update( SQL, new Object[] { "7.0" } );
    }
    
    
    
    // base operation helpers ----------------------------------------------
    
    
    /**
     * Select count(*) from table where name=?
     * @param ds
     * @return true if there is one row with the given name
     */
    private static boolean exists( DataSource ds, String name ) {
        
        final String SQL = "select count(*) from "+TABLE_NAME+" where "+COL_NAME+"=?";
        
        Object[] args = new Object[] { name };
        int[] types = new int[] { Types.VARCHAR };
        JdbcTemplate jt = new JdbcTemplate( ds );
        // queryForInt is bound with explicit VARCHAR types, so a null name is sent as a typed
        // null.
        int count = jt.queryForInt( SQL, args, types );
        return count == 1;
        
    }
    
    
    /**
     * Insert config into table.
     */
    private static int insert( DataSource ds, ConfigInfoDao dao ) {
        
        final String SQL = "insert into "+TABLE_NAME+
            " ( "+COL_NAME+", "+COL_CREATED+", "+COL_VERSION+", "+COL_XML+" ) values ( ?, ?, ?, ? )";
        // Values must stay in the same order as the column list in SQL and as the types array.
        Object[] args = new Object[] {
                dao.getName(),
                dao.getCreated(),
                dao.getVersion(),
                dao.getXml()
        };
        int[] types = new int[] {
                Types.VARCHAR,
                Types.TIMESTAMP,
                Types.VARCHAR,
                Types.VARCHAR
        };
        JdbcTemplate jt = new JdbcTemplate( ds );
        int rowsInserted = jt.update( SQL, args, types );
        return rowsInserted;
    }
    
    
    /**
     * Select the configs with the given name, or all configs when name is null.
     * @return matching configs
     */
    @SuppressWarnings("unchecked")
    private static List<ConfigInfoDao> select( DataSource ds, String name ) {
        
        // "where 1=1" lets the name filter be appended as "and name=?" or left off. A null name
        // therefore selects all rows.
        final String SQL = "select "+COL_NAME+", "+COL_CREATED+", "+COL_VERSION+", "+COL_XML+
            " from "+TABLE_NAME+
            " where 1=1 "+
            (name == null ? "" : " and "+COL_NAME+"=?");

        // create arguments in the order they appear in the question marks.
        List args = new ArrayList( 1 );
        if( name != null ) {
            args.add( name );
        }
        
        JdbcTemplate jt = new JdbcTemplate( ds );
        RowMapper rowMapper = new RowMapper() {
            public Object mapRow( ResultSet resultSet, int rowNum ) throws SQLException {
                ConfigInfoDao dao = new ConfigInfoDao();
                int n = 1;
                // Columns are read by position, so this order must match the select list.
                dao.setName( resultSet.getString( n++ ) );
                dao.setCreated( resultSet.getTimestamp( n++ ) );
                dao.setVersion( resultSet.getString( n++ ) );
                dao.setXml( resultSet.getString( n++ ) );
                return dao;
            }
        };
        List list = jt.query( SQL, args.toArray(), rowMapper );
        
        // convert to list of strongly typed daos
        List<ConfigInfoDao> daos = new ArrayList<ConfigInfoDao>( list.size() );
        for( Object o : list ) {
            daos.add( (ConfigInfoDao)o );
        }
        
        return daos;
    }
    
    
    /**
     * Delete the configs with the given name, or all configs when name is null.
     * @return number of rows affected
     */
    private static int delete( DataSource ds, String name ) {
        
        // Same optional-filter pattern as select. With a null name, every row is deleted.
        final String SQL = "delete from "+TABLE_NAME+
            " where 1=1 "+
            (name == null ? "" : " and "+COL_NAME+"=?");
        
        // create arguments in the order they appear in the question marks.
        List args = new ArrayList( 1 );
        if( name != null ) {
            args.add( name );
        }
        
        JdbcTemplate jt = new JdbcTemplate( ds );
        int rowsAffected = jt.update( SQL, args.toArray() );
        return rowsAffected;
    }
    
    

    

    // utility methods -----------------------------------------------------
    

    public String toString() {
        // Omits the xml column. getCreated may print the current time when created is unset.
        StringBuilder buffer = new StringBuilder( "ConfigInfoDao(" );
        buffer.append( COL_NAME ).append( "=" ).append( getName() ).append( "," );
        buffer.append( COL_CREATED ).append( "=" ).append( getCreated() ).append( "," );
        buffer.append( COL_VERSION ).append( "=" ).append( getVersion() ).append( ")" );
        return buffer.toString();
    }
    

}
