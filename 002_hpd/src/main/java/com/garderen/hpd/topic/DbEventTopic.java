package com.garderen.hpd.topic;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dependency.Event;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.SQLMaker;
import com.garderen.hpd.util.UUIDGenerator;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.object.MappingSqlQuery;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * This class tracks a set of subscribers to a topic which in this case
 * is a database.  We use a database table to track all of the events and a
 * registration table to track which subscribers have seen what events
 */
public class DbEventTopic implements EventTopic, TopicManager, Runnable {
    /**
     * Keyed by subscription id. Compound steps (polling pass, lock release, subscribe/unsubscribe)
     * also synchronize on this map, so a lock release cannot interleave with a pass that is
     * checking locks and queueing.
     */
    private final Map subscribers = new ConcurrentHashMap();
    private final Logger log = Logger.getLogger(this.getClass());
    private DataSource datasource;
    private EventQuery eq;
    private static final String TOPIC_TABLE_NAME = "vgn_topic_event";
    private static final String TOPIC_REGISTRATION_TABLE_NAME = "vgn_topic_reg";
    private static final String INSERT_EVENT_SQL = "INSERT INTO vgn_topic_event (sender, subject, type, typeclass, session_id) values (?, ?, ?, ?, ?)";
    private static final String INSERT_REG_SQL = "INSERT INTO vgn_topic_reg (subscriber_id, last_consumed, status) values (?, ?, ?)";

    /**
     * Status below 2 counts as queuing. Subscribers marked 2 are left out of the minimum, so their
     * unread events can still be deleted by the cleaner.
     */
    private static final String QUERY_FOR_UNUSED_EVENTS = "SELECT min(last_consumed) FROM vgn_topic_reg WHERE status < 2";
    private static final String DELETE_REG_SQL = "DELETE FROM vgn_topic_reg WHERE subscriber_id=?";
    private static final String COUNT_SUBSCRIBERS_SQL = "SELECT COUNT(subscriber_id) FROM vgn_topic_reg WHERE status < 2";
    private static final String SET_SUBSCRIBER_STATUS_SQL = "UPDATE vgn_topic_reg SET status = ? WHERE subscriber_id = ?";

    /**
     * SQLMaker.prepareQuery replaces this token with one bind placeholder per subscriber id.
     * SQLMaker.bindParameterList then fills them in the same order.
     */
    private static final String REPLACEMENT_TOKEN = "_REPLACE_ME_";

    /* timer that cleans the event queue at regular intervals */
    private Timer t = new Timer("DbEventTopic Poll Timer", true);
    /**
     * Both periods are in milliseconds. The cleaner runs every 100 s and the poller wakes about
     * every 1 s unless notified sooner.
     */
    private long cleaningPeriod = 100000;
    private long pollingPeriod = 1000;

    /**
     * This is the number of minutes subscriber has to be other then myId before
     * I consider them to have died.  After this number of minutes I am allowed to grab
     * the responsiblity to process events for this subscriber.
     * This field is configured in spring.
     */
    private int lockRecoveryTime = 1;

    /* this is a unique identifier for this object, when we send events,
     * we put our id in the sender field, and we use it to lock subscriber
     * registrations.
     */
    private String myId;

    /**
     * Built when the class loads, with its own id. init() is package-private and is not called
     * here, so this instance does not poll until someone calls it.
     */
    private static DbEventTopic singleton = new DbEventTopic();

    /**
     * Transaction manager, configured in spring.
     */
    private DataSourceTransactionManager tm;

    /**
     * Flag for polling thread, set to true when we are done and want the polling
     * thread to exit.
     */
    private volatile boolean done = false;

    /* map used to store the subscribers that we are the processor for */
    private Map registrationLock;

    /* debug counter of the number of events processed, only used for debugging and testing */
    private long eventsProcessed;

    /* maximum number of events that can be queued for a subscriber,
     * configurable in spring
     */
    private int maxQueued = 500;

    /* used to randomized the poll interval so that all subscribers aren't polling
     * at the same time.
     */
    private Random random;
    /**
     * Must be positive, because Random.nextInt rejects zero or negative bounds and the polling
     * loop would then fail on every pass.
     */
    private int randomPollOffset = 100;

    /* the last event id queued by this topic */
    private volatile long lastQueuedEventId;

    /**
     * When the event table holds more than maxDbHistory events, subscribers that are
     * more than this many events behind are marked as not queuing.
     *
     * Configurable in spring
     */
    private int maxDbHistory = 100000;

    /**
     * SQL generator
     */
    private SQLMaker sqlMaker = null;
    /**
     * Only counted for diagnostics. It is incremented from several threads without
     * synchronization.
     */
    private long deadlockCount = 0;

    /**
     * Default constructor.
     */
    public DbEventTopic() {
        // Written into the sender column of sent events and into locked_by of claimed registration
        // rows. Lock ownership is decided by string equality against this value.
        myId = UUIDGenerator.getUUID();
        random = new Random();
    }

    void init() throws SQLException {
        sqlMaker = SQLMaker.getSQLMaker(datasource);
        // lockRecoveryTime is in minutes and is converted to ms in int arithmetic. For example, 1
        // minute is 60000 ms and must exceed the 1000 ms polling period, so a live holder is not
        // seen as expired between two polls. Values above about 35791 minutes overflow int.
        if ((lockRecoveryTime * 60 * 1000) <= pollingPeriod)
            throw new RuntimeException("Fatal EventTopic configuration: " +
                            " PollingPeriod cannot be set longer than the lockRecoveryTime.");
        // The datasource must be set before init(), because the query is compiled against it here.
        this.eq = new EventQuery(datasource);
        // Keyed by Subscriber instance rather than id. A new Subscriber for the same id starts
        // without a lock.
        registrationLock = new HashMap();
        TopicCleaner cleaner = new TopicCleaner();
        /*
         * TopicCleaner cleans the database of all of the unnecessary events
         * according to this schedule.
         */
        t.schedule(cleaner, 1000, cleaningPeriod);

        /*
         * This thread polls the database for events
         */
        Thread pollingThread = new Thread(this, DbEventTopic.class.getName());
        // Daemon, so this thread never keeps the JVM alive. A normal exit goes through the done
        // flag.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    /**
     * Get the singleton invalidation topic that we have created.
     *
     * @return EventTopic that we have instantiated.
     */
    public static EventTopic getSingleton(){
        return singleton;
    }

    /*
     * Send the given event to all subscribers to this topic.
     *
     * @throws HPDException on internal error
     */
    public void sendEvent(Event event) throws HPDException{
        if (log.isDebugEnabled() && event != null)
            log.debug("in sendEvent() subject: " + event.getSubject() + " type: " + event.getClass().toString());

        if (event == null)
            throw new IllegalArgumentException("Invalid event");

        //add to the event table in the database
        String clz = event.getClass().getName();
        // Order must match INSERT_EVENT_SQL: sender, subject, type, typeclass, session_id. The
        // session id must be non-null. The class name is later loaded by EventQuery.mapRow, which
        // needs the five-argument constructor.
        Object params[] = new Object[]{myId, event.getSubject(),
                                                new Integer(event.getType()), clz, event.getSessionId().toString()};
        JdbcTemplate jt = new JdbcTemplate(datasource);
        try {
            jt.update(INSERT_EVENT_SQL, params);
        } catch (DataAccessException ex) {
            throw new HPDException("Failed to add invalidation event to db history", ex);
        }
        //tell our polling thread to wake up and run
        synchronized (this) {
            // Only the polling thread waits on this monitor. notify ends its wait early so the new
            // row is picked up before the polling period runs out.
            this.notify();
        }
        log.debug("leaving sendEvent()");
    }

    /**
     * Send the given events to all subscribers of the topic.
     *
     * @param events List of events to send
     *
     * @throws HPDException
     *             On error
     */
    public void sendEvents(List events) throws HPDException{
        log.debug("in sendEvents()");
        // A null or empty list inserts nothing and does not wake the poller.
        if (events == null || events.size() < 1)
            return;

        //send out all of the events in one batch
        JdbcTemplate jt = new JdbcTemplate(datasource);
        try {
            // BatchEvents copies the list, so the batch size and contents stay fixed even if the
            // caller changes the list afterwards.
            jt.batchUpdate(INSERT_EVENT_SQL, new BatchEvents(myId, events));
        } catch (DataAccessException ex) {
            throw new HPDException("Failed to add invalidation event to db history", ex);
        }
        //wake up out polling thread for processing
        synchronized (this) {
            this.notify();
        }
        log.debug("leaving sendEvents()");
    }

    /**
     * Unsubscribe the given topic listener.
     *
     * @param t the topic listener to unsubscribe
     */
    public synchronized void unsubscribe(TopicListener t
    ) {
        log.debug("in unsubscribe()");
        String id = t.getSubscriptionId();
        // Removes the subscriber only from memory. Its registration row and last_consumed remain,
        // so a later subscribe resumes where it left off. unregister deletes the row.
        if (id == null || id.length() < 1)
            throw new IllegalArgumentException("Invalid subscription id");
        //unsubscribe the single subscriber from memory
        synchronized (subscribers) {
            Subscriber s = (Subscriber) subscribers.remove(id);
            if (s != null)
                s.shutdown();
        }
        log.debug("leaving unsubscribe()");
    }

    /**
     * Removes all data about the subscriber from this topic..
     * This will mean that it will have to be replayed.
     *
     * @param subscriptionId
     */
    public void unregister(String subscriptionId){
        // Refuses while the subscriber is still active. Otherwise the poller would keep working on
        // a subscriber whose registration row is gone.
        if (subscribers.get(subscriptionId) != null)
            throw new IllegalArgumentException("Must unsubscribe first");

        JdbcTemplate jt = new JdbcTemplate(datasource);
        jt.update(DELETE_REG_SQL, new Object[]{subscriptionId});
    }

    /**
     * Subscribe the given topic listener.
     *
     * @param t the topic listener to subscribe
     */
    public synchronized void subscribe(TopicListener t
    ) throws HPDException{
        if (log.isDebugEnabled())
            log.debug("in subscribe(): " + t.getSubscriptionId());

        String id = t.getSubscriptionId();
        if (id == null || id.length() < 1)
            throw new IllegalArgumentException("Invalid subscription id");

        // Each id may be active only once per topic.
        if (subscribers.get(t.getSubscriptionId()) != null)
            throw new IllegalArgumentException("already subscribed: " + t.getSubscriptionId());

        // The row is written before the subscriber enters the map, so a polling pass never sees an
        // active subscriber without a registration row.
        register(id);

        //put this subscriber into active subscriber map.
        synchronized (subscribers) {
            subscribers.put(id, new Subscriber(t, this));
        }
        log.debug("leaving subscribe()");
    }

    /**
     * Register the given subscriber with this topic.
     *
     * @param subscriberId ID of subscriber to register
     */
    private void register(String subscriberId) throws HPDException{

        log.debug("in register()");
        try {
            JdbcTemplate jt = new JdbcTemplate(datasource);
            //first we check to see if our subscriber is alrady registered
            int found = jt.queryForInt("SELECT count(*) FROM vgn_topic_reg WHERE subscriber_id=?",
                    new Object[]{subscriberId});

            // An existing row is kept as is, including last_consumed and status. A returning
            // subscriber resumes rather than starting over.
            if (found > 0)
                return;
            //if not then put them in, with status 0 (queuing)
            int maxSeq = jt.queryForInt("SELECT max(seq) FROM vgn_topic_event");
                jt.update(INSERT_REG_SQL,
                    new Object[]{subscriberId, new Integer(maxSeq), new Integer(SUBSCRIBER_STATE_NORMAL)});
        } catch (DataAccessException ex) {
            throw new HPDException("Failed to register session in db", ex);
        }
        log.debug("leaving register()");
    }


    /**
     * Set the data source used to talk to our database tables.
     * Configurable through Spring.
     *
     * @param datasource data source for our event table.
     */
    public void setDataSource(DataSource datasource) {
        this.datasource = datasource;
    }

    public void setCleaningPeriod(long period) {
        this.cleaningPeriod = period;
    }

    public void setPollingPeriod(long period) {
        this.pollingPeriod = period;
    }

    /**
     * This runs every polling period or if its woken up
     * to process new events, it basically gets all the subscribers and
     * decides whether its time to determine if they have more data
     * from the database.
     */
    public void run() {
        if (log.isTraceEnabled())
            log.trace("in DbEventTopic.run() myid: " + myId);
        //keep doing this until we are done, when done is true
        //valid events are greater then lastEvent and less or equal then maxEvent
        while (!done) {
            try {
                //wait for up to polling period before doing anything
                synchronized (this) {
                    try {
                        // Waits pollingPeriod plus 0..randomPollOffset-1 ms, 1000 to 1099 ms by
                        // default, so several instances do not poll in step. shutdown() does not
                        // notify, so the thread may run out one wait before returning.
                        wait(pollingPeriod + random.nextInt(randomPollOffset));
                        if (done) {//possibly done now if shutdown was called above
                            return;
                        }
                    } catch (InterruptedException e) {
                        //if we were interrupted we are here, and we should begin processing
                    }
                }
                //for tests: if someone sets this, we stall our topic here
                if (simulateDeath && eventCount <= eventsProcessed) {
                    log.fatal("Simulating event topic death!");
                    Thread.sleep(Long.MAX_VALUE);
                }
                //get the subscribers and start processing them all
                synchronized (subscribers) {
                    // With no subscribers, no transaction is opened and no query runs.
                    if (subscribers.isEmpty())
                        continue;

                    log.trace("db event poll -start");
                    //we update all of the subscribers within a transaction
                    TransactionStatus status = getTransaction();
                    try {
                        // Max and min are read before the rows are locked. Events inserted after
                        // this point wait for the next pass.
                        Long maxSeq = getMaxEvent();
                        Long minSeq = getMinEvent();
                        updateSubscriberData(maxSeq, minSeq);
                        tm.commit(status);
                        // Runs even when the table is empty, so lastEventId() still follows
                        // subscriber progress.
                        updateLastQueuedEventId(maxSeq);
                        // The finally block still runs, but the transaction is already committed,
                        // so finalizeTransaction does nothing.
                        if (maxSeq == null) //if there was no max then there were no events
                            continue;

                        if (log.isTraceEnabled())
                            log.trace("max event id in db is: " + maxSeq);

                        Iterator it = subscribers.values().iterator();

                        while (it.hasNext()) {
                            Subscriber s = (Subscriber) it.next();
                            //only queue events for subscribers whose lock we hold and whose state
                            //is not 2 (not queuing); subscribers we have not locked are left alone
                            if (haveRegistrationLock(s)
                                    && (s.getState() != SUBSCRIBER_STATE_DONT_QUEUE)){
                                queueEventsForSubscriber(s, maxSeq,minSeq);
                            }
                        }
                    } finally {
                        finalizeTransaction(status);
                    }
                }
                log.trace("db event poll -end");
            } catch (Throwable ex) {
                //this is only in place so that the thread does not die.
                log.error("DbEventTopic.run() caught unexpected exception.", ex);
                // Catching Throwable keeps the polling thread alive after any failure. For
                // SQLException, the chained next-exceptions are logged too, because they often
                // hold the database's real cause.
                if( ex instanceof SQLException ){
                    SQLException sx = (SQLException)ex;
                    sx = sx.getNextException();
                    while( sx != null ){
                        log.error("Nested SQL exception.", sx);
                        sx = sx.getNextException();
                    }
                }
            }
        }
        if (log.isTraceEnabled())
            log.trace("DbEventTopic.run() done. myid: " + myId);
    }

    /* this method looks in the database for the max number of all the events
     * that we have seen on the topic.
     */
    private Long getMaxEvent() throws DataAccessException{

        JdbcTemplate jt = new JdbcTemplate(datasource);
        return jt.queryForObject("SELECT max(seq) FROM vgn_topic_event", Long.class);
    }

    /**
     * Find the minimum event in the database.
     * @return
     * @throws DataAccessException
     */
    private Long getMinEvent() throws DataAccessException{

        JdbcTemplate jt = new JdbcTemplate(datasource);
        return jt.queryForObject("SELECT min(seq) FROM vgn_topic_event",
                                                  Long.class);
    }


    /**
     * Returns whether or not this class has the database lock for the registration associated with this subscriber.
     * @param s   Subscriber to check
     * @return    true if we have the lock for it.
     */
    private boolean haveRegistrationLock(Subscriber s) {
        // Looked up by Subscriber instance, matching setRegistrationLock.
        return registrationLock.get(s) != null;
    }

    /**
     * This sets that we hold the database lock for the subscriber given.
     *
     * @param s  subscriber whose data we now control.
     */
    private void setRegistrationLock(Subscriber s) {
        registrationLock.put(s, "locked");
    }

    /**
     * Clear the database lock for this subscriber, we no longer control them
     *
     * @param s
     */
    private void clearRegistrationLock(Subscriber s) {
        registrationLock.remove(s);
    }

    /**
     * WE have somehow determined that it is OK to queue events for the associated subscriber.
     *
     * @param s           subscriber who we queue events for
     * @param maxEvent    highest event that we can queue
     * @param minEvent    minimum event that we can queue
     */
    private void queueEventsForSubscriber(Subscriber s, long maxEvent,long minEvent) {
        if(log.isDebugEnabled()){
            log.debug(new StringBuilder("Entering queueEventsForSubscriber(): subscriber=[")
                    .append(s.getListener().getSubscriptionId()).append("], ")
                    .append("maxEvent=[").append(maxEvent).append("], ")
                    .append("minEvent=[").append(minEvent).append("]")
                    .toString());
        }
        try{
            //if we are caugh up then return
            if (s.getLastEventId() >= maxEvent){
                if( log.isDebugEnabled() ){
                    log.debug("No pending events: lastConsumed=[" + s.getLastEventId() + "]");
                }
                return;
            }
            //if the queue is full then return.
            if (s.workSize() >= maxQueued){
                if( log.isDebugEnabled() ){
                    log.debug(new StringBuilder("Work queue already full: workSize=[")
                            .append(s.workSize()).append("], ")
                            .append("maxQueued=[").append(maxQueued).append("]")
                            .toString());
                }
                return;
            }
            long lowRange = s.getLastEventId();
            // A last id below minEvent - 1 (0 for a new subscriber, or one left behind after the
            // cleaner deleted events while the subscriber was suspended) would read an empty range
            // forever, so start at the lowest stored event. For example, min 40 gives lowRange
            // 39 and reads seq > 39.
            if (s.getLastEventId() < minEvent - 1 ){
                    lowRange = minEvent - 1;
            }

            //if we have enough room in our queue for more events then well grab it
            //up to a number equal to the max in the queue and up to and including the
            //maximum seen in the poll
            long room = maxQueued - s.workSize();
            long highRange = lowRange + room;

            List subList = pollForEvents(lowRange, highRange);
            Iterator it = subList.iterator();

            // we have grabbed some events from the db, hand out them out to the subscriber
            while (it.hasNext()) {
                Event e = (Event) it.next();
                s.addEvent(e);
                if( log.isDebugEnabled() ){
                    log.debug("\tQueueing event: id=[" + e.getId() + "]");
                }
            }
        }finally{
            //notify the subscriber even if no events were entered
            synchronized(s){
                //checkThread() starts the subscriber if it needs it.
                //if it doesn't need it, then it won't hurt anything
                s.checkThread();
                s.notify();
            }
            log.debug("Leaving queueEventsForSubscriber()");
        }
    }

    /**
     * This method iterates over all of the subscribers and sets each one's properties.
     *
     * @return  the max event seen in the db.
     *
     * @throws SQLException  if we have an error.
     */
    private Long updateSubscriberData(Long max, Long min) throws SQLException {
        if( log.isDebugEnabled() ){
            log.debug("Entering updateSubscriberData: max=[" + max + "], min=[" + min + "]");
        }

        //we are selecting and updating, this really needs to be run in a transaction
        //so that this update process is "atomic", if not then we could end up with two people
        //thinking that they own the subscriber data

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            conn = DataSourceUtils.getConnection(datasource);
            Set subscribersNames = subscribers.keySet();
            // current_timestamp comes from the database, so every instance judges lock age against
            // the same clock instead of its own JVM clock.
            String columns = "subscriber_id, locked_by, last_consumed, lock_time, current_timestamp as curr_time, status";
            // Only this instance's subscribers with status below 2 are locked and examined. Rows
            // with status 2 are skipped entirely.
            String where = "subscriber_id in (" + REPLACEMENT_TOKEN + ") AND status < ?";
            where = SQLMaker.prepareQuery(subscribersNames, where, REPLACEMENT_TOKEN);
            String sql = sqlMaker.buildSelectForUpdate(columns, where, "vgn_topic_reg");
            // CONCUR_UPDATABLE is required for the updateString/updateRow calls below, which
            // change the locked row in place.
            ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            int nextParamIndex = SQLMaker.bindParameterList(ps, 1, subscribersNames);
            // The status bound follows directly after the id list, at whichever index
            // bindParameterList returns.
            ps.setInt(nextParamIndex, SUBSCRIBER_STATE_DONT_QUEUE);

            rs = ps.executeQuery();
            boolean haveEvents = true;
            long maxseq = -1;
            if( max == null ){
                haveEvents = false;
            }else{
                maxseq = max;
            }

            while (rs.next()) {
                String id = rs.getString("SUBSCRIBER_ID");
                String lockedBy = rs.getString("LOCKED_BY");
                long lastConsumed = rs.getLong("LAST_CONSUMED");
                int status = rs.getInt("STATUS");
                Subscriber sub = (Subscriber) subscribers.get(id);
                // A row can come back for an id that has since left the map; it is ignored.
                if( sub == null ){
                    if( log.isDebugEnabled() ){
                        log.debug("\tSkipping subscriber [" + id + "]; not a subscriber for this topic");
                    }
                    continue;
                }
                if( log.isDebugEnabled() ){
                    log.debug(new StringBuilder("\tChecking subscriber [").append(id).append("]; ")
                    .append("haveEvents=[").append(haveEvents).append("], ")
                    .append("maxseq=[").append(maxseq).append("]")
                    .toString());
                }
                // Example: max 120 and last_consumed 100 give 20. With last_consumed 0 and min 90,
                // the result is 120 - 90 + 1 = 31. With no events it is 0.
                long newQueueSize;
                if( !haveEvents ){
                    newQueueSize = 0;
                }else if( lastConsumed > 0 ){
                    newQueueSize = maxseq - lastConsumed;
                }else{
                    newQueueSize = maxseq - min + 1;
                }

                if( log.isDebugEnabled() ){
                    log.debug(new StringBuilder("\t\tSetting properties: queueSize=[").append(newQueueSize).append("], ")
                    .append("lastConsumed=[").append(lastConsumed).append("], ")
                    .append("state=[").append(status).append("]")
                    .toString());
                }

                // These are set before the lock checks, so even subscribers whose lock another
                // instance holds show current size, position and state.
                sub.setQueueSize(newQueueSize);
                sub.setLastConsumed(lastConsumed);
                sub.setState(status);

                Timestamp currentTime = rs.getTimestamp("CURR_TIME");
                boolean clearLock = false;
                // A lock held by another instance is honoured until lock_time plus
                // lockRecoveryTime minutes, by the database clock. For example, lock_time 10:00:00
                // with 1 minute is still valid at exactly 10:01:00.
                if (lockedBy != null && !lockedBy.equals(myId)) {
                    Date lockTime = rs.getTimestamp("LOCK_TIME");
                    Date lockExpireTime = new Date( lockTime.getTime() + (lockRecoveryTime * 60 * 1000));
                    if( !currentTime.after(lockExpireTime ) ){
                        //the lock is still valid
                        clearRegistrationLock(sub);
                        if( log.isDebugEnabled() ){
                            log.debug(new StringBuilder("\t\tValid lock held by other: lockedBy=[").append(lockedBy).append("], ")
                            .append("lockTime=[").append(lockTime).append("], ")
                            .append("currentTime=[").append(currentTime).append("]")
                            .toString());
                        }
                        continue;
                    }

                    clearLock = true;//The lock is stale
                    if( log.isDebugEnabled() ){
                        log.debug(new StringBuilder("\t\tLock is stale: lockedBy=[").append(lockedBy).append("], ")
                        .append("lockTime=[").append(lockTime).append("], ")
                        .append("currentTime=[").append(currentTime).append("]")
                        .toString());
                    }
                }
                //if we have events then we should try to steal the lock,
                if( haveEvents && lastConsumed < maxseq ){
                    rs.updateString("LOCKED_BY", myId);
                    rs.updateTimestamp("LOCK_TIME", currentTime);
                    rs.updateRow();
                    setRegistrationLock(sub);
                    if( log.isDebugEnabled() ){
                        log.debug(new StringBuilder("\t\tStealing lock; lockedBy=[").append(myId).append("], ")
                        .append("lockTime=[").append(currentTime).append("]")
                        .toString());
                    }
                    continue;
                }
                // A stale lock on a subscriber with nothing to do is cleared, so the row is free
                // for whoever sees work first.
                if( clearLock ){
                    rs.updateString("LOCKED_BY", null);
                    rs.updateString("LOCK_TIME", null);
                    rs.updateRow();
                    if( log.isDebugEnabled() ){
                        log.debug("\t\tClearing lock");
                    }
                }
            }
        }finally{
            //Nuke'em all.
            try{ if( rs != null ) rs.close(); }catch(Exception ex){}
            try{ if( ps != null ) ps.close(); }catch(Exception ex){}
            // releaseConnection leaves a transaction-bound connection open. The row locks last
            // until the caller commits.
            DataSourceUtils.releaseConnection(conn, datasource);
            log.debug("Leaving updateSubscriberData()");
        }
        return max;
    }

    /**
     * Execute a query to pull the events after minSeen up to and including
     * the given max event number
     *
     * @param minSeen last event already seen
     * @param maxSeen highest event to pull
     *
     * @return List of events requested
     */
    private List pollForEvents(long minSeen, long maxSeen) {
        if( log.isDebugEnabled() ){
            log.debug(new StringBuilder("Polling for events: min=[").append(minSeen).append("], ")
                .append("max=[").append(maxSeen).append("]")
                .toString());
        }

        // Bounds are exclusive at minSeen and inclusive at maxSeen, matching EventQuery's SQL.
        return eq.execute(new Object []{new Long(minSeen), new Long(maxSeen)});
    }

    /**
     * Every time the subscriber finishes processing an event they call this method, so
     * we know what has been processed.  We update the topic database table to reflect
     * that they have processed this event, retrying on deadlock.
     *
     * @param subscriberId  subscriber that processed the event
     * @param lastConsumed  id of the last event processed
     */
    public void eventProcessed(String subscriberId, long lastConsumed) {
        boolean failure;
        // Retries for as long as deadlocks occur. Each attempt opens a fresh transaction in
        // eventProcessedLocal.
        do {
            try {
                eventProcessedLocal(subscriberId, lastConsumed);
                failure = false;
            } catch (DeadlockLoserDataAccessException ex) {
                log.debug("eventProcessedLocal() threw DeadLock exception.  Retrying.");
                failure = true;
                deadlockCount++;
            }
        } while (failure);
    }

    /**
     * This is invoked when an event was actually processed - completely
     * by the target of an invalidation event. The last consumed item for that
     * subscriber is updated in the database if it is newer than the stored one.
     */
    private void eventProcessedLocal(String subscriberId, long lastConsumed) {
        TransactionStatus status = getTransaction();
        try {
            JdbcTemplate jt = new JdbcTemplate(datasource);
            // Locking the row serializes concurrent progress reports for one subscriber, so the
            // compare-then-update below acts as a unit.
            String sql = sqlMaker.buildSelectForUpdate("last_consumed", "subscriber_id=?", "vgn_topic_reg");
            Integer lastConsumedInDB = jt.queryForObject(
                    sql, new Object[]{subscriberId}, Integer.class);
            // last_consumed never moves backwards. Repeated or out-of-order reports commit without
            // changing anything.
            if (lastConsumedInDB.intValue() >= lastConsumed) {
                tm.commit(status);
                return;
            }

            jt.update("UPDATE vgn_topic_reg SET last_consumed=? WHERE subscriber_id=?",
                    new Object[]{new Long(lastConsumed), subscriberId});
            if (log.isDebugEnabled())
                log.debug("Setting last consumed for subscriber: " + subscriberId + " consumed: " + lastConsumed);
            tm.commit(status);
            // Counted only when last_consumed actually advances.
            eventsProcessed++;
        } finally {
            finalizeTransaction(status);
        }
    }

    /**
     * Subscriber unexpectedly died, or something else went wrong.  We do the following here
     * to recover.
     * First we clear the database lock so someone else can handle this data
     * Then, we clear out our in memory state, so that we can start it again, if necessary
     * at this time the subscriber thread should have exited.
     *
     * @param s Subscriber that had the failure
     */
    public void deliveryFailure(Subscriber s) {
        // Forced release drops the subscriber's queued work and clears the lock even if work
        // remains.
        clearSubscriberRegistrationLock(s, true);
    }

    /**
     * The subscriber has finished all of its work, so we can safely clear our
     * database lock.  We could still have done some work.  So we just quietly return
     * if there is new work, and let the thread keep processing.  Otherwise, we clear
     * the database lock.  When the topic happens to find new
     * work, the lock will then be set again.
     *
     * @param s  subscriber that we can release
     */
    public void completedAllWork(Subscriber s) {
        clearSubscriberRegistrationLock(s, false);
    }

    /**
     * Holding the subscribers monitor keeps this release from interleaving with a polling pass
     * that checks the same lock and queues more events.
     */
    private void clearSubscriberRegistrationLock(Subscriber s, boolean force) {
        log.trace("starting completedAllWork()");
        String reason = " because of exception";//just for debug
        try {//just for debug
            synchronized (subscribers) {//atomically release this subscribers
                //if they are out of work
                if (simulateDeath && eventCount <= eventsProcessed) {
                    log.fatal("Simulating event topic death!");
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (Exception ex) {
                    }
                }
                // Without force, the lock is kept only while work remains and this instance still
                // holds it in memory.
                if (s.hasWork() && haveRegistrationLock(s) && !force) {
                    reason = " early because we still have work";
                    return;
                }
                if (force) {
                    //it shouldn't be pushing events at this point
                    //but if it still has work, we should get rid of it now.
                    s.clearWork();
                }
                String subscriberId = s.getListener().getSubscriptionId();
                // Clears the database row first, then the in-memory lock.
                clearDbRegistration(subscriberId);
                clearRegistrationLock(s);
                reason = "";//for debug
            }
        } finally {//for debug
            if (log.isTraceEnabled())
                log.trace("leaving completedAllWork()" + reason);
        }
    }

    /**
     * Clear the database lock held for the given subscriber, if we still own it.
     *
     * @param subscriberId
     */
    private void clearDbRegistration(String subscriberId) {
        TransactionStatus status = getTransaction();
        boolean dontClear = false;
        try {
            JdbcTemplate jt = new JdbcTemplate(datasource);
            //first lets just ensure some one else does not own our lock
            try {
                String sql = sqlMaker.buildSelectForUpdate("locked_by", "subscriber_id=?", "vgn_topic_reg");
                String lockedBy = jt.queryForObject(sql,
                        new Object[]{subscriberId}, String.class);
                // The row is cleared only if locked_by is still this instance. If another instance
                // took it over after expiry, its claim is left alone.
                if (lockedBy == null || !lockedBy.equals(myId)) {
                    //the lock is not ours, so we dont want to clear it
                    if (log.isEnabledFor(Level.WARN))
                        log.warn("Someone has my lock. I must have timed out: " + lockedBy);
                    dontClear = true;
                }
            } catch (EmptyResultDataAccessException ex) {
                //this will happen when somehow someone messed around with our data.
                if (log.isEnabledFor(Level.WARN))
                    log.warn("Someone cleared my lock. I must have timed out: " + subscriberId);
                dontClear = true;
            }
            if (!dontClear)
                jt.update("UPDATE vgn_topic_reg SET locked_by=NULL, lock_time=NULL WHERE subscriber_id=?",
                        new Object[]{subscriberId});
            tm.commit(status);
        } catch (DeadlockLoserDataAccessException ex) {
            //we should continue, we cannot let it stop processing.
            log.debug("clearDbRegistration() threw DeadLock exception.  Non-critical - wont retry.");
            deadlockCount++;
            return;
        } finally {
            //potentially do we need to rollback
            finalizeTransaction(status);
        }
    }

    /**
     * Delete all the events in the topic and all the registrations.
     * This topic will be completely cleared.
     */
    void clearAll() {
        JdbcTemplate jt = new JdbcTemplate(datasource);
        jt.update("DELETE FROM vgn_topic_reg");
        jt.update("DELETE FROM vgn_topic_event");
    }

    /**
     * Batch insert class used for inserting a list of events
     */
    class BatchEvents implements BatchPreparedStatementSetter {

        private String myId;
        private List events;

        public BatchEvents(String myId, List events) {
            this.myId = myId;
            // Copied so the batch is not affected by later changes to the caller's list.
            this.events = new ArrayList(events);
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException {
            // Parameter order must match INSERT_EVENT_SQL.
            Event e = (Event) events.get(i);
            ps.setString(1, myId);
            ps.setString(2, e.getSubject());
            ps.setInt(3, e.getType());
            ps.setString(4, e.getClass().getName());
            ps.setString(5, e.getSessionId().toString());
        }

        public int getBatchSize() {
            return this.events.size();
        }

    }

    /**
     * Query class that is used to pull a range of events from the
     * topic table
     */
    class EventQuery extends MappingSqlQuery{

        EventQuery(DataSource ds) {
            // Columns read in mapRow must exist under these names. The two parameters are the
            // exclusive lower and inclusive upper seq bounds.
            super(ds, "SELECT * FROM vgn_topic_event WHERE seq>? AND seq<=? ORDER BY seq");
            super.declareParameter(new SqlParameter("minseq", Types.BIGINT));
            super.declareParameter(new SqlParameter("maxseq", Types.BIGINT));
            compile();
        }

        /* instantiate an event class, including the contructor args
        */
        protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            String type = rs.getString("typeclass");
            Event e = null;
            try {
                Class c = Class.forName(type);
                // Every event class stored in typeclass needs a public constructor (int, String,
                // Date, long, SessionId).
                Constructor cons = c.getConstructor(new Class[] {Integer.TYPE, String.class, Date.class, Long.TYPE, SessionId.class});
                String sessionIdStr = rs.getString("SESSION_ID");
                // A row without a session id gets a freshly generated one rather than null.
                SessionId sessionId = (sessionIdStr != null) ? new SessionId(sessionIdStr) : SessionId.newSessionId();
                e = (Event) cons.newInstance(
                        new Object[] {new Integer(rs.getInt("TYPE")), rs.getString("SUBJECT"), rs.getTimestamp("OCCURRED"), new Long(rs.getLong("SEQ")), sessionId});
            } catch (Exception ex) {
                log.error("Failed to find and create event class for type: " + type, ex);
                // One row that cannot be built fails the whole query. In the polling loop this is
                // caught and logged, and nothing is queued that pass.
                throw new SQLException("Failed to find and create event class for type: " + type + ".  Nested exception was: " + ex);
            }
            return e;
        }
    }

    /**
     * This class is called to clean any events from the topic that are no longer
     * needed by any subscribers
     */
    class TopicCleaner extends TimerTask {

        public void run() {
            log.trace("in TopicCleaner.run");
            JdbcTemplate jt = new JdbcTemplate(datasource);
            Object o = null;
            int queueSize = 0;
            long max = 0;
            try {
                //get min last_consumed
                try {
                    // Events up to the lowest last_consumed among queuing subscribers have been
                    // read by all of them. For example, a minimum of 250 deletes seq <= 250. A
                    // null minimum, meaning no queuing subscribers, deletes every event.
                    o = jt.queryForObject(QUERY_FOR_UNUSED_EVENTS, Integer.class);
                } catch (IncorrectResultSizeDataAccessException e) {
                    // no min then o is null.
                }
                if (o != null) {
                    //we have a min, then delete all the events that are before
                    //its index
                    Integer i = (Integer) o;
                    int minIndex = i.intValue();
                    if (log.isTraceEnabled())
                        log.trace("Removing events after index: " + minIndex);
                    jt.update("DELETE FROM vgn_topic_event WHERE seq <= ?",
                            new Object[]{new Integer(minIndex)});
                } else {
                    // there was no min value, then no one is
                    // using the events, we may as well nuke them all
                    log.trace("Removing all events as there are no subscribers queuing.");
                    jt.update("DELETE FROM vgn_topic_event");
                }

                //check to see if we are now down to maxDbHistory this is the max number
                //events that we will ever queue. If we are there the we may need to
                //mark one of the offenders as state=not queuing
                max = jt.queryForLong("SELECT max(seq) FROM vgn_topic_event");
                queueSize = jt.queryForInt("SELECT count(*) FROM vgn_topic_event");
                if (log.isTraceEnabled())
                    log.trace("Checking for max history: " + maxDbHistory);
            } catch (DataAccessException ex) {
                log.error("Error in TopicCleaner", ex);
            }
            // If anything above failed, queueSize stays 0 and no subscriber is suspended this run.
            if (queueSize > maxDbHistory) {
                log.warn("Event topic is at max history.  Checking subscribers...");
                TransactionStatus status = getTransaction();
                try {
                    int numSubscribers = jt.queryForInt(COUNT_SUBSCRIBERS_SQL);
                    // Offenders are queuing subscribers more than maxDbHistory ids behind max. For
                    // example, max 250000 and maxDbHistory 100000 select last_consumed < 150000.
                    String where = "status < 2 AND ? < (? - last_consumed)";
                    String sql = sqlMaker.buildSelectForUpdate("subscriber_id", where, "vgn_topic_reg");
                    List offenders = jt.query(sql,
                            new Object[]{new Integer(maxDbHistory), new Long(max)},
                            new SingleColumnRowMapper());

                    /* its possible that the database is backlogged and is not processing events
                     * if all of the subscribers are back logged, then we should not suspend
                     * any of them because all of them may be OK */
                    if (offenders.size() > 0 && numSubscribers > 1
                            && offenders.size() == numSubscribers) {

                        log.info("All subscribers over queue limit - most likely the DM is backlogged.");
                        tm.commit(status);
                        return;
                    }

                    //if we reach here, we must have some offenders that are "CAUSING"
                    //the event queue to back up; mark them with status 2 (not queuing).
                    Iterator it = offenders.iterator();
                    if (log.isDebugEnabled())
                        log.debug("offenders size: " + offenders.size());
                    while (it.hasNext()) {
                        String subscriberId = (String) it.next();
                        // Status 2 is set both in the database and in memory. From then on the
                        // poller skips the subscriber and the cleaner no longer holds events for
                        // it.
                        jt.update(SET_SUBSCRIBER_STATUS_SQL,
                                new Object[]{new Integer(SUBSCRIBER_STATE_DONT_QUEUE), subscriberId});
                        Subscriber s = (Subscriber) subscribers.get(subscriberId);
                        if (s != null)
                            s.setState(SUBSCRIBER_STATE_DONT_QUEUE);
                        if (log.isEnabledFor(Level.WARN))
                            log.warn("\tSet subscriber to not queue: " + subscriberId);
                    }
                    tm.commit(status);
                } catch (DataAccessException ex) {
                    log.error("Error occured while trying to determine max queuing situation.", ex);
                } finally {
                    //if there was no commit, then rollback
                    finalizeTransaction(status);
                }
            }
            log.trace("leaving TopicCleaner.run");
        }
    }

    int lastIndex = 0;

    private TransactionStatus getTransaction() throws TransactionException {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // PROPAGATION_REQUIRED joins a transaction already bound to this thread instead of opening
        // a second one.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // The isolation level is chosen by the SQLMaker for this database.
        def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());
        return tm.getTransaction(def);
    }

    /**
     * Set the transaction manager that we are to use. The logic in this class
     * relies on data source transactions so that the registration rows we lock
     * are released when we are finished with them.
     *
     * @param tm configured in spring.
     */
    public void setTxManager(DataSourceTransactionManager tm) {
        this.tm = tm;
    }

    /**
     * Set the maximum number of events that can be queued for a subscriber.
     * configurable in spring
     *
     * @param max the maximum number of events
     */
    public void setMaxQueued(int max){
        this.maxQueued = max;
    }

    /**
     * Set the maximum number of events that will ever be queued in the database
     * table.
     *
     * @param max
     */
    public void setMaxDbHistory(int max){
        this.maxDbHistory = max;
    }

    /**
     * See attribute decl for description.
     * @param time
     */
    public void setLockRecoveryTime(int time){
        this.lockRecoveryTime = time;
    }

    /**
     * Shutdown this topic and its subscribers.
     */
    public void shutdown() {
        log.info("Shutdown has been called");
        if (t != null)
            t.cancel();
        // No notify is sent; the polling thread exits after its current wait. Subscribers are shut
        // down, but registration rows and database locks are left as they are.
        done = true;
        Iterator it = subscribers.values().iterator();
        while (it.hasNext()) {
            Subscriber sub = (Subscriber) it.next();
            sub.shutdown();
        }
    }

    /**
     * Gets the last event id seen by this topic
     *  might not be the last queued event.
     */
    public long lastEventId() {
        // Written by the polling thread without synchronization.
        return lastQueuedEventId;
    }

    /**
     * Gets the subscriber status for a given subscriber id.
     */
    public int getSubscriberStatus(String subscriberId) throws ProcessingException {
        Subscriber s = (Subscriber) subscribers.get(subscriberId);
        if( s == null ) throw new ProcessingException("No such subscriber for id: " + subscriberId);
        return s.getState();
    }

    public long getSubscriberQueueSize(String subscriberId) throws ProcessingException {
        Subscriber s = (Subscriber) subscribers.get(subscriberId);
        if( s == null ) throw new ProcessingException("No such subscriber for id: " + subscriberId);
        return s.getQueueSize();
    }

    public void recoverSubscriber(String subscriberId, boolean queueOnly) throws ProcessingException {
        log.debug("in recoverSubscriber");
        JdbcTemplate jt = new JdbcTemplate(datasource);
        int state;
        try {
            // A missing row raises EmptyResultDataAccessException, a subclass of the caught type,
            // and is reported as ProcessingException.
            state = jt.queryForInt("SELECT status FROM vgn_topic_reg WHERE subscriber_id=?",
                    new Object[]{subscriberId});
        } catch (IncorrectResultSizeDataAccessException ex) {
            throw new ProcessingException("No such subscriber for id: " + subscriberId);
        }

        // Status 0 needs no recovery.
        if (state == SUBSCRIBER_STATE_NORMAL) {
            return;
        }

        // Both 1 and 0 are below 2, so either brings the subscriber back into polling and into the
        // cleaner's minimum.
        int newStatus = queueOnly ? SUBSCRIBER_STATE_QUEUE_ONLY : SUBSCRIBER_STATE_NORMAL;
        try {
            jt.update("UPDATE vgn_topic_reg SET status=? WHERE subscriber_id=?",
                    new Object[]{new Integer(newStatus), subscriberId});
        } catch (DataAccessException e) {
            throw new ProcessingException("Failed to update subscriber state.", e);
        }

        Subscriber s = (Subscriber) subscribers.get(subscriberId);
        if (s != null) {
            s.setState(newStatus);
            if (log.isDebugEnabled())
                log.debug("\tChanged subscriber status to: " + newStatus);
        }
        log.debug("leaving recoverSubscriber");
    }


    public long getQueueSize() {

        JdbcTemplate jt = new JdbcTemplate(datasource);
        long minUsed;
        long max;
        try {
            // Counts ids from the oldest unread event up to max. For example, with min 10 and max
            // 40: minUsed 0 gives 31, and minUsed 30 gives 10.
            if( subscribers.size()==0 ) return 0;
            long eventCount = jt.queryForLong("SELECT count(*) FROM vgn_topic_event");
            if( eventCount==0 ) return 0;

            minUsed = jt.queryForLong(QUERY_FOR_UNUSED_EVENTS);
            long min = jt.queryForLong("SELECT min(seq) FROM vgn_topic_event");
            max = jt.queryForLong("SELECT max(seq) FROM vgn_topic_event");
            if( minUsed == 0 ){
                return max - min + 1;
            }
        } catch( IncorrectResultSizeDataAccessException e ) {
            // Covers queries that come back without a row.
            return 0;
        }
        return max  - minUsed;
    }


    /**
     * Rolls back the given transaction status and logs/suppresses any errors that occur.
     *
     * @param status
     */
    private void finalizeTransaction(TransactionStatus status) {
        // After a commit, status is completed and nothing happens. Otherwise the rollback releases
        // any row locks taken.
        if( status == null ) return;
        if( status.isCompleted() ) return;
        try{
            // Rollback errors are logged, not thrown, so an exception already in flight from the
            // try block is not replaced.
            tm.rollback(status);
        }catch(TransactionSystemException ex){
            log.error("Error while rolling back transaction (probably because of some other exception)", ex);
        }
    }

    //for tests only
    private boolean simulateDeath = false;
    private int eventCount;

    void simulateDeath(int eventCount) {
        this.simulateDeath = true;
        this.eventCount = eventCount;
    }

    public void cleanQueueAndSubscriptions(){
        JdbcTemplate jt = new JdbcTemplate(datasource);
        // Clears both tables but not the in-memory subscribers or registration locks.
        jt.update(new StringBuilder("DELETE FROM ").append(TOPIC_TABLE_NAME).toString());
        jt.update(new StringBuilder("DELETE FROM ").append(TOPIC_REGISTRATION_TABLE_NAME).toString());
    }

    private String namesListToNames(Set names) {
        StringBuilder sb = new StringBuilder();
        Iterator it = names.iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (!first) {
                sb.append(',');
            } else {
                first = false;
            }
            sb.append('\'');
            sb.append((String) it.next());
            sb.append('\'');
        }
        return sb.toString();
    }

    /*
    if there is a current max event id, it becomes the last event id queued by the poller.
    if there is no max, then we check all the subscribers last consumed value,
    because that is the latest event for them.
    */
    private void updateLastQueuedEventId(Long maxSeq) {
        // With no events left, the value becomes the largest of its previous value and every
        // subscriber's last id. It never decreases in that branch.
        if (maxSeq != null) {
            lastQueuedEventId = maxSeq.longValue();
            return;
        }
        else {
            /* all the events have been consumed
                 we should pick the max of all the subscribers last event id.
             */
            Iterator it = subscribers.values().iterator();
            while (it.hasNext()) {
                Subscriber s = (Subscriber) it.next();
                long last = s.getLastEventId();
                lastQueuedEventId = Math.max(lastQueuedEventId, last);
            }
        }
    }

    /**
     * Row mapper that does nothing but take the first column of each row
     * and returns it as an object instance
     */
    class SingleColumnRowMapper implements RowMapper {

        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            // A column that cannot be read fails the query.
            return rs.getObject(1);
        }
    }

}
