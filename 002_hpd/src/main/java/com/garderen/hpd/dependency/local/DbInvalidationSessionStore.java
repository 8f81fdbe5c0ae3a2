/*
 * Keeps invalidation sessions in two tables. The registration table has one row per session,
 * holding its status, type, generation, per-type counts, progress and lock owner. The queue table
 * has one row per queued subject, tagged with session, type and sequence number. Callers register
 * a session, append subjects through addToSession, then read them back by type or by sequence
 * range. setDatasource and setTxManager must be called before init. init starts a distributed
 * timer whose timeout callback takes over sessions another instance has left with an expired lock,
 * then tells the registered recovery listeners.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.util.SQLMaker;
import com.garderen.hpd.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Stores the invalidations for a particular
 * publish/cache flush/invalidation cycle in the database.
 * 
 * There are two database objects to keep track of:
 * 
 * <ul>
 * <li>Queue of invalidation requests. This table
 * holds the invalidations themselves and is updated
 * by clients of the InvalidationSessionStore.
 * <li>Session registration table. This table is
 * used to keep track of queued invalidation sessions,
 * their status, progress and lock owner.
 * </ul>
 */
public class DbInvalidationSessionStore implements InvalidationSessionStore, TimerListener
{
	private final Logger log;
	private DataSource datasource;

	private static final String REG_TABLE_NAME = "vgn_invalidation_reg";

    static final String QUEUE_TABLE_NAME = "vgn_invalidation_queue";
	private JdbcTemplate jt;
	/**
	 * Random id of this store instance. It is written as locked_by on the sessions this instance
	 * registers or takes over, and timeout only examines rows whose owner is different.
	 */
	private String myId;
	private SQLMaker sqlMaker;
	/**
	 * Milliseconds. timeout reads it on each run as the lock lifetime, while the timer only sees
	 * the value it held when init ran.
	 */
	private int sessionRecoveryTime = 300000;
	/**
	 * A HashSet, so adding the same listener twice still notifies it only once.
	 */
	private Set<RecoveryListener> recoveryListeners;
	private DataSourceTransactionManager tm;
	private DbDistributedTimer timer;

    /**
     * setDep is always written as 0 here. BatchInvalidations fills the other four parameters for
     * each row.
     */
    private static final String INSERT_INVALIDATION_SQL =
        "INSERT INTO " + QUEUE_TABLE_NAME +
        " (session_id, subject, type, seq, setDep) values (?, ?, ?, ?, 0)";

    private static final String INSERT_REG_SQL =
        "INSERT INTO " + REG_TABLE_NAME +
        " (session_id, status, locked_by, session_type, generation) values (?, ?, ?, ?, ?)";

    /**
     * Used by the package-level registerNewSession, which leaves generation unset.
     */
    private static final String INSERT_REG_SQL_MIN =
        "INSERT INTO " + REG_TABLE_NAME +
        " (session_id, status, locked_by, session_type) values (?, ?, ?, ?)";

    private static final String UPDATE_REG_STATE =
        "UPDATE " + REG_TABLE_NAME + " SET status=? WHERE session_id=?";

    private static final String UPDATE_REG_PROGRESS =
        "UPDATE " + REG_TABLE_NAME + " SET inv_done_index=? WHERE session_id=?";

    private static final String QUERY_FOR_INVALIDATIONS =
        "SELECT subject FROM " + QUEUE_TABLE_NAME +
        " WHERE session_id=?";

    /**
     * A half-open range: bounds 0 and 10 select seq 0 to 9.
     */
    private static final String QUERY_FOR_INVALIDATION_RANGE =
        "SELECT subject FROM " + QUEUE_TABLE_NAME +
        " WHERE session_id=? AND seq >= ? AND seq < ? AND type=?";

    private static final String QUERY_FOR_STATUS =
        "SELECT status FROM " + REG_TABLE_NAME +
        " WHERE session_id=?";

    private static final String QUERY_DATA_BY_TYPE =
        "SELECT subject FROM " + QUEUE_TABLE_NAME + 
        " WHERE session_id=? AND type=?";

    /**
     * These registration-table columns count how many subjects of each type a session holds.
     * addToSession uses the current count as the next starting seq.
     */
    static final String INVALIDATE_DELETE_SIZE_COL_NAME = "inv_delete_size";

    static final String INVALIDATE_UPDATE_SIZE_COL_NAME = "inv_update_size";

    static final String DEPENDENCY_DELETE_SIZE_COL_NAME = "dep_delete_size";

    static final String DEPENDENCY_UPDATE_SIZE_COL_NAME = "dep_update_size";

    static final String INVALIDATE_SETS_SIZE_COL_NAME = "inv_set_size";
    		
    /**
     * Only matches while this instance holds the lock. Another owner's row yields no result, which
     * resetTimeout reports as a StoreException.
     */
    private static final String QUERY_LOCK_TIME = "SELECT lock_time FROM " + 
    	REG_TABLE_NAME + " WHERE session_id=? AND locked_by=?";

    private static final String UPDATE_LOCK_TIME = "UPDATE " + 
        REG_TABLE_NAME + " set lock_time=? WHERE session_id=?";

    /**
     * Each instance gets a fresh UUID, so two stores in one JVM count as different lock owners.
     */
    public DbInvalidationSessionStore()
    {
    	log = Logger.getLogger(getClass());
    	myId = UUIDGenerator.getUUID();
    	recoveryListeners = new HashSet<RecoveryListener>();
    }

    /**
     * The SQLMaker is chosen from the data source, and the timer gets the data source, transaction
     * manager and recovery time. This is why setDatasource and setTxManager must come first. The
     * listener is added before start so no tick is missed.
     */
    public void init() throws StoreException
    {
    	try {
	    	sqlMaker = SQLMaker.getSQLMaker(datasource);
    	}
    	catch (SQLException ex) {
    		throw new StoreException("Error getting SQLMaker instance", ex);
    	}
    	
    	timer = new DbDistributedTimer (
    		sessionRecoveryTime,
    		"DbInvalidationSessionStoreTimer",
    		datasource,
    		tm);
    	timer.addListener(this);
    	timer.start();
    }

     /**
      * Registers with a fixed session type of 5 and no generation, owned by this instance.
      */
     void registerNewSession(String sessionId) throws StoreException
    {
    	try {
	        jt.update(INSERT_REG_SQL_MIN,
	        	new Object[]{sessionId,
	        	new Integer(CREATED_STATE),
	            myId,
	            new Integer(5)});
    	}
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to register session in db", ex);
    	}        
    }

    /**
     * generation must be a Timestamp because getGenerationForSession reads it back as one.
     * Anything else, including null, throws IllegalArgumentException before the database is
     * touched.
     */
    public void registerNewSession(String sessionId, int sessionType, Object generation) throws StoreException
    {
    	if (!(generation instanceof Timestamp))
    		throw new IllegalArgumentException("Generation not correct type");
    		
    	try {
	        jt.update(INSERT_REG_SQL,
	        	new Object[]{sessionId,
	        	new Integer(CREATED_STATE),
	            myId,
	            new Integer(sessionType),
	            generation});
    	}
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to register session in db", ex);
    	}
    }

    /**
     * An unknown sessionId matches no rows, and the status is overwritten without checking the
     * current state.
     */
    public void setSessionState(String sessionId, int state) throws StoreException
    {
    	try {
	        jt.update(UPDATE_REG_STATE,
	        	new Object[]{new Integer(state),
	            sessionId});
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}
		catch (DataAccessException ex) {
			throw new StoreException("Failed to register session in db", ex);
		}
    }

    /**
     * Overwrites inv_done_index; nothing here compares it with the stored counts.
     */
    public void setSessionProgress(String sessionId, int progress) throws StoreException
    {
    	try {
    		jt.update(UPDATE_REG_PROGRESS,
    			new Object[]{new Integer(progress),
    			sessionId});
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to get session progress from db", ex);
    	}
    }

    /**
     * queryForInt turns a missing row into EmptyResultDataAccessException, which is reported here
     * as an unknown session.
     */
    public int getInvalidationSessionStatus(String sessionId) throws StoreException
    {
    	try {
	        return jt.queryForInt(
	        	QUERY_FOR_STATUS,
	        	new Object[]{sessionId});
    	}
	    catch (EmptyResultDataAccessException ex) {
	        throw new StoreException("Unknown session/query id: " + sessionId);
	    }
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to get session status from db", ex);
    	}
        
    }

    /**
     * colName is concatenated into the SQL, so it must be one of the size-column constants.
     * queryForInt reads a NULL as 0, so a session with no stored count starts numbering at 0.
     */
    int getSessionSize(String sessionId, String colName) throws StoreException
    {
	    try {
    		return jt.queryForInt(
    			"SELECT " + colName + " FROM " + REG_TABLE_NAME +
    			" WHERE session_id=?",
    			new Object[]{sessionId});
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to get session size from db", ex);
    	}
    }

    /**
     * Returns null for a session registered without a generation.
     */
    public Object getGenerationForSession(String sessionId) throws StoreException
    {
    	try {
    		return jt.queryForObject("SELECT generation FROM " + REG_TABLE_NAME + 
    			" WHERE session_id=?",
    			new Object[]{sessionId},
    			Timestamp.class);
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}
    	catch (DataAccessException ex) {
    		throw new StoreException("Failed to get session size from db", ex);
    	}    	
    }

    /**
     * Each of the five queue types keeps its own count column, and so its own seq numbering.
     */
    public void addDependenciesToSession(
        String sessionId,
        Set invalidations,
        boolean delete) throws StoreException
    {
    	short type = delete ? DELETE_DEPENDENCY : UPDATE_DEPENDENCY;
    	String typeName = (delete
            ? DEPENDENCY_DELETE_SIZE_COL_NAME
            : DEPENDENCY_UPDATE_SIZE_COL_NAME);
    	addToSession (sessionId, typeName, invalidations, type);
    }

    public void addInvalidationsToSession(
        String sessionId,
        Set invalidations,
        boolean delete) throws StoreException
    {
    	short type = delete ? DELETE_INVALIDATION : UPDATE_INVALIDATION;
    	String typeName = (delete
            ? INVALIDATE_DELETE_SIZE_COL_NAME
            : INVALIDATE_UPDATE_SIZE_COL_NAME);
    	addToSession (sessionId, typeName, invalidations, type);
    	
    }

    public void addSetInvalidationsToSession(
        String sessionId,
        Set invalidations) throws StoreException
    {
    	addToSession (sessionId, INVALIDATE_SETS_SIZE_COL_NAME, invalidations, SET_INVALIDATION);
    }

    /**
     * Sequence numbers continue from the stored count. With 3 delete invalidations stored and a
     * set of 2 added, the new rows get seq 3 and 4, and inv_delete_size becomes 5. Reading the
     * count, inserting the rows and writing the count are three separate statements, run in that
     * order.
     */
    private void addToSession(
    	String sessionId,
        String typeName,
        Set invalidations,
        short type) throws StoreException
    {
    	try {
	        // The count is read before inserting, because it is both the first seq and the base of
	        // the new total.
	        int currentSize = getSessionSize(sessionId, typeName);
	
	        // HSQLDB rejects an empty batch
	        if (!invalidations.isEmpty())
	        jt.batchUpdate(
	            INSERT_INVALIDATION_SQL,
	            new BatchInvalidations (sessionId, invalidations, type, currentSize));
	
	        // update the size
	        Integer newSize = new Integer (currentSize + invalidations.size());
	
	        // An empty set still rewrites the count, with the same value.
	        jt.update(
	            "UPDATE " + REG_TABLE_NAME + " SET " + typeName + "=? WHERE session_id=?",
	            new Object[]{newSize, sessionId});
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}    	
    	catch (DataAccessException er) {
    		throw new StoreException("Failed to add invalidations to db", er);
    	}
    }	

    /**
     * Only the type column of the queue rows changes. The count columns and seq values stay as
     * they were.
     */
    public void retypeInSession(String sessionId, short oldType, short newType) throws StoreException
    {
    	try {
    		jt.update("UPDATE " + QUEUE_TABLE_NAME + " SET type=? " + 
    				"WHERE session_id=? AND type=?",
    				new Object[]{Short.valueOf(newType), sessionId, Short.valueOf(oldType)});
    	}
    	catch (EmptyResultDataAccessException ex) {
    		throw new StoreException("No such session", ex);
    	}    	
    	catch (DataAccessException er) {
    		throw new StoreException("Failed to add invalidations to db", er);
    	}
    }
    
	/**
	 * Queue rows go before the registration row. Failures here surface as Spring
	 * DataAccessException, not StoreException.
	 */
	public void clearSession(String sessionId) throws StoreException
    {
		jt.update("DELETE FROM " + QUEUE_TABLE_NAME + " WHERE session_id=?",
			new Object[]{sessionId});
		
		jt.update("DELETE FROM " + REG_TABLE_NAME + " WHERE session_id=?",
			new Object[]{sessionId});
    }

    /**
     * Copies the rows into a fresh HashSet, so duplicate subjects collapse and order is lost. No
     * matching rows gives an empty set.
     */
    public Set getSessionDataByType (String sessionId, short type) 
    {
		List res = jt.query(
	            QUERY_DATA_BY_TYPE,
	            new Object[]{sessionId, new Integer (type)},
	            new int[]{Types.VARCHAR, Types.INTEGER},
	            new SingleColumnRowMapper());

	        //convert SQL-list to native Java list
	        if (res != null)
	            return new HashSet(res);
	        else return new HashSet();
    }

    /**
     * typeToInt sends type 0 when delete is true and 1 otherwise. The bounds form the half-open
     * seq range of QUERY_FOR_INVALIDATION_RANGE.
     */
    public Set getInvalidationRangeForSession (String sessionId, int begIndex, int endIndex, boolean delete)
    {
		List res = jt.query(
            QUERY_FOR_INVALIDATION_RANGE,
            new Object[]{sessionId, new Integer (begIndex), new Integer (endIndex), new Integer (typeToInt (delete))},
            new int[]{Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER},
            new SingleColumnRowMapper());

	        //convert SQL-list to native Java list
        if (res != null)
            return new HashSet(res);
        else return new HashSet();
    }

    /**
     * Empties both tables for every session, using its own JdbcTemplate over the same data source.
     */
    void cleanAll()
    {
    	JdbcTemplate jt = new JdbcTemplate(datasource);
    	jt.update("DELETE FROM " + REG_TABLE_NAME);
    	jt.update("DELETE FROM " + QUEUE_TABLE_NAME);
    }
    
	/**
	 * Extends this instance's lock in one transaction: it reads lock_time, adds extendedTime
	 * milliseconds and writes it back. A lock_time T with extendedTime 60000 becomes T + 60000 ms,
	 * so another instance's timeout sees it as stale only after T + 60000 + sessionRecoveryTime.
	 */
	public void resetTimeout(String sessionId, int extendedTime)
		throws StoreException
	{
		// PROPAGATION_REQUIRED joins a caller's transaction if one is active. jt uses the same
		// data source, so the query and the update run inside it.
		TransactionStatus status = getTransaction();		
		try {
			Timestamp t = jt.queryForObject(QUERY_LOCK_TIME,
			    new Object[]{sessionId, myId},
			    Timestamp.class);
			
			if (t == null)
			{
				throw new StoreException("no such session");
			}
			
			Timestamp newTime = new Timestamp(t.getTime() + extendedTime);

			jt.update(UPDATE_LOCK_TIME,
			    new Object[]{newTime, sessionId});

			tm.commit(status);
		}
		catch (DataAccessException ex) {
			throw new StoreException("Failed to register session in db", ex);
		}
		finally {
			if (!status.isCompleted()) {
				tm.rollback(status);
			}
		}		
	}

	/**
	 * Called by the timer. In one transaction it row-locks every registration owned by another
	 * instance through SQLMaker's select-for-update. It takes over each one whose lock has expired
	 * by rewriting locked_by and lock_time through the updatable result set. Listeners hear about
	 * the takeovers only after commit and connection release.
	 */
	public void timeout()
	{
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		Set<RecoveryListener.RecoveryEvent> stolen = new HashSet<RecoveryListener.RecoveryEvent>();
		
		TransactionStatus status = getTransaction();
		try {
			// DataSourceUtils returns the connection bound to the transaction just begun, so the
			// locking select and the row updates belong to it.
			conn = DataSourceUtils.getConnection(datasource);			
			// curr_time comes from the database clock, so every instance judges staleness against
			// the same time.
			String columns = "session_id, session_type, generation, locked_by, lock_time, " +
				"current_timestamp as curr_time, status";
			String where  = " locked_by <> ?";
			String sql = sqlMaker.buildSelectForUpdate(
				columns,
				where,
				REG_TABLE_NAME);							
			ps = conn.prepareStatement(
	       		sql,
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_UPDATABLE);
			
			ps.setString(1, myId);
			
			rs = ps.executeQuery();
			
			while (rs.next())
			{
				String session = rs.getString("SESSION_ID");
				int type = rs.getInt("SESSION_TYPE");				
				rs.getString("LOCKED_BY");
				Date lockTime = rs.getTimestamp("LOCK_TIME");
				Timestamp currentTime = rs.getTimestamp("CURR_TIME");
				Timestamp generation = rs.getTimestamp("GENERATION");
				int stat = rs.getInt("STATUS");
				
				if (log.isTraceEnabled()) {
					log.trace("lockTime: " + lockTime + " currentTime: " + currentTime);
				}
												
				// With sessionRecoveryTime 300000, a lock_time of T expires at T + 300000 ms. A
				// row is taken only when curr_time is strictly later than that.
				Date lockExpireTime = 
					new Date(lockTime.getTime() + sessionRecoveryTime);
				if (currentTime.after(lockExpireTime))
				{
					if (log.isTraceEnabled()) {
						log.trace("Stale lock for session: " + session);
					}					
					
					// steal it
					rs.updateString("LOCKED_BY", myId);
					// lock_time is set to the database time, so the new owner's lock lasts another
					// sessionRecoveryTime from now.
					rs.updateTimestamp("LOCK_TIME", currentTime);
					rs.updateRow();
					stolen.add(new RecoveryEventImpl(session, type, stat, 
						generation));
				}
			}

			tm.commit(status);
		}
		catch (SQLException ex) {
			// After a SQL error no listener is notified, and the finally block rolls back any rows
			// already rewritten.
			stolen.clear();
			log.error("Error occured trying to check invalidation registrations", ex);
		}
		finally {
			if (!status.isCompleted()) {
				tm.rollback(status);
			}
			
			if (rs != null)
				try { rs.close();} 
				catch (SQLException ex) {}

			if (ps != null)
				try { ps.close(); }
				catch (SQLException ex) {}
			
            DataSourceUtils.releaseConnection(conn, datasource);
		}
		
		for (RecoveryListener.RecoveryEvent re : stolen) {
			notifyListeners(re);
		}
	}

	/**
	 * Listeners run on the thread that called timeout. An exception from one listener skips the
	 * rest and propagates out of timeout.
	 */
	private void notifyListeners(RecoveryListener.RecoveryEvent event)
	{
		for (RecoveryListener rl : recoveryListeners)
		{
			rl.sessionRecoveryEvent(event);
		}
	}

	/**
	 * Carries the registration values that timeout read when it took over the session.
	 */
	public class RecoveryEventImpl implements RecoveryListener.RecoveryEvent
	{
		String sess;
		int type;
		int status;
		Timestamp generation;
		
		public RecoveryEventImpl (String sess, int type, int status, Timestamp generation)
		{
			this.sess = sess;
			this.type = type;
			this.status = status;
			this.generation = generation;
		}
		
		public String getSessionId()
		{
			return sess;
		}

		public int getSessionType()
		{			
			return type;
		}

		public int getSessionStatus()
		{			
			return status;
		}
		
		public Timestamp getGeneration()
		{
			return generation;
		}
	}
	
	/**
	 * Builds the same kind of event that timeout creates, from values given directly.
	 */
	RecoveryListener.RecoveryEvent createRE(String sess, int type, int status, Timestamp generation)
	{
		return new RecoveryEventImpl(sess, type, status, generation);
	}
	
	public void addRecoveryListener(RecoveryListener rl)	
	{
		recoveryListeners.add(rl);
	}
	
	public void removeRecoveryListener(RecoveryListener rl)
	{
		recoveryListeners.remove(rl);
	}
	
    /**
     * Spring calls setValues once for each i from 0 to getBatchSize() - 1 in order. So row n gets
     * seq index + n, and the set is copied to a list to allow fetching by position.
     */
    class BatchInvalidations implements BatchPreparedStatementSetter
    {
        private String sessionId;
        private ArrayList invalidations;
        private int type;
        private int index;

        public BatchInvalidations(
            String sessionId,
            Set invalidations,
            int type,
            int index)
        {
            this.sessionId = sessionId;
            this.invalidations = new ArrayList(invalidations);
            this.type = type;
            this.index = index;
            
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException
        {
            ps.setString(1, sessionId);
            // Every element must be a String; anything else fails with ClassCastException.
            ps.setString(2, (String)invalidations.get(i));
            ps.setInt(3, type);
            ps.setInt(4, index++);
        }

        public int getBatchSize()
        {
            return invalidations.size();
        }
        
    }

	/**
	 * Stops the timer started in init; before init timer is still null.
	 */
	public void shutdown() 
	{
		timer.shutdown();
	}

    /**
     * Maps each row to its first column as the driver's Java object, which is the subject for the
     * queue queries.
     */
    class SingleColumnRowMapper implements RowMapper
    {
        /**
         * A column that cannot be read fails the query.
         */
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            return rs.getObject(1);
        }
    }

	/**
	 * Also builds the JdbcTemplate that every query uses, so it must be called before any other
	 * method.
	 */
	public void setDatasource(DataSource datasource) 
	{
		this.datasource = datasource;
	    jt = new JdbcTemplate(datasource);
	}

	public void setTxManager(DataSourceTransactionManager tm) 
	{
		this.tm = tm;
	}

	/**
	 * Milliseconds. It must be set before init to change the timer, but timeout reads the current
	 * value on each run.
	 */
	public void setSessionRecoveryTime(int time)
	{
	    sessionRecoveryTime = time;
	}

	private int typeToInt(boolean delete)
    {
        return delete ? 0 : 1;
    }

	/**
	 * sqlMaker supplies the isolation level, so resetTimeout and timeout work only after init.
	 */
	TransactionStatus getTransaction() throws TransactionException
	{				
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();							
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());		
		return tm.getTransaction(def);						
	}	
}
