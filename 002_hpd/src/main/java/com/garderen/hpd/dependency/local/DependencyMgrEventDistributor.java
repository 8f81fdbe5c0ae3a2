/*
 * Receives dependency events from an event topic and turns each into a CacheOperation call on the
 * configured cache manager set. init subscribes this listener and shutdown unsubscribes it, so the
 * topic, cache manager set, strategy and subscription id must be set before events arrive. For
 * each of the four handled event types, onEvent pushes the event's session id onto the log4j NDC
 * so its log lines carry that id, and pops it again in finally. Any other event type is only
 * logged. Cache manager and I/O failures are logged and rethrown to the topic as
 * ProcessingException.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.CacheManagerSet;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.CacheOperation;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.dependency.Event;
import com.garderen.hpd.dependency.InvalidateForDeletePageEvent;
import com.garderen.hpd.dependency.InvalidateForUpdatePageEvent;
import com.garderen.hpd.dependency.RemovePageEvent;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.dependency.UsePageEvent;
import com.garderen.hpd.topic.EventTopic;
import com.garderen.hpd.topic.ProcessingException;
import com.garderen.hpd.topic.TopicListener;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Listener that processes cache events for the local cache.
 */
public class DependencyMgrEventDistributor implements TopicListener
{
    private final Logger log = Logger.getLogger(getClass());
    private CacheManagerSet  cacheMgrSet;
    private EventTopic eventTopic;
    private String subscriptionId;
    private RegenerationSelectionStrategy strat;

    protected void finalize()
            throws Throwable
    {
        super.finalize();
        NDC.remove();
    }

    /**
     * Subscribes to the Event Topic.
     *
     * @throws HPDException if subscription attempt failed
     */
    public void init()
            throws HPDException
    {
        // The exception is logged and then rethrown unchanged, so the caller of init still sees
        // the subscription failure; eventTopic must be set before this call.
        try {
            log.debug("Subscribing to event topic.");
            eventTopic.subscribe(this);
        } catch (HPDException ex) {
            log.error("Failed to subscribe to event topic.");
            throw ex;
        }
    }

    /**
     * Unsubscribes from the Event Topic.
     *
     * @throws HPDException if event topic unsubscribe failed
     */
    public void shutdown()
            throws HPDException
    {
        // If no topic was ever set, shutdown does nothing and throws nothing.
        if(eventTopic!=null){
            eventTopic.unsubscribe(this);
        }
    }

    /**
     * processes events according to their type
     * @throws ProcessingException
     */public void onEvent(Event e) throws ProcessingException {
        // Records whether an NDC entry was pushed, so finally pops only in that case; an event of
        // an unhandled type pushes nothing and must not pop.
        boolean pushedNDC=false;
        try{
            if(log.isDebugEnabled()){
                 log.debug("onEvent(): " + e.getClass().getName());
            }
            if(e instanceof RemovePageEvent){
                SessionId sessionId = e.getSessionId();
                NDC.push(sessionId.toString());
                pushedNDC=true;
                log.debug("Calling CacheWriter.abort()");
                CacheOperation.abort(cacheMgrSet, e.getId(), sessionId);
            }else if(e instanceof UsePageEvent){
                SessionId sessionId = e.getSessionId();
                NDC.push(sessionId.toString());
                pushedNDC=true;
                log.debug("Calling CacheWriter.finalize()");
                CacheOperation.finalize(cacheMgrSet, e.getId(), sessionId);
            }else if(e instanceof InvalidateForUpdatePageEvent){
                SessionId sessionId = e.getSessionId();
                NDC.push(sessionId.toString());
                // The strategy picks one cache manager id for this page, and this distributor
                // counts as chosen only when that id equals its own subscriptionId.
                String choosenCM = strat.choose(e.getId());
                // For example, if choose returns "cm1" and subscriptionId is "cm1", choosen is
                // true; any other id gives false.
                boolean choosen = (choosenCM.equals(subscriptionId));
                pushedNDC=true;
                if (log.isDebugEnabled()) {
                    log.debug("Calling CacheWriter.invalidateForUpdate() for page: " + e.getSubject());
                }
                
                // The current backlog of this subscriber's queue on the topic is passed to
                // invalidateForUpdate together with the choosen flag.
                long queueSize = eventTopic.getSubscriberQueueSize(getSubscriptionId());
                CacheOperation.invalidateForUpdate(cacheMgrSet, 
                                                   e.getId(), 
                                                   sessionId, 
                                                   StandardCacheAddress.fromAddress(e.getSubject()), 
                                                   choosen,
                                                   queueSize);
            }
            else if(e instanceof InvalidateForDeletePageEvent){
                SessionId sessionId = e.getSessionId();
                NDC.push(sessionId.toString());
                pushedNDC=true;
                if (log.isDebugEnabled()) {
                    log.debug("Calling CacheWriter.invalidateForDelete() for page: " + e.getSubject());
                }
                // Unlike the update case, the delete invalidation uses neither the strategy choice
                // nor the queue size.
                CacheOperation.invalidateForDelete(cacheMgrSet, e.getId(), sessionId, StandardCacheAddress.fromAddress(e.getSubject()));
            }
            log.debug("done onEvent()");
        }catch (CacheMgrException ex) {
            log.error(ex.getLocalizedMessage(), ex);
            throw new ProcessingException("Cache Writer Exception: " + ex.getLocalizedMessage(), ex);
        } catch (IOException ex) {
            log.error(ex.getLocalizedMessage(), ex);
            throw new ProcessingException("Cache Writer IOException: " + ex.getLocalizedMessage(), ex);
        }finally{
            // Runs after success or failure, removing exactly the one NDC entry pushed for this
            // event.
            if(pushedNDC)
                NDC.pop();
        }
    }
    
    public void setCacheMgrSet(CacheManagerSet cacheMgrSet)
    {
        this.cacheMgrSet = cacheMgrSet;
    }

    /**
     * This id is matched against the strategy's choice and is also used to look up this
     * subscriber's queue size.
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String id) {
        this.subscriptionId = id;
    }

    public void setStrategy(RegenerationSelectionStrategy strat)
    {
        this.strat = strat;
    }
    
    /**
     * @param eventTopic the eventTopic to set
     */
    public void setEventTopic(EventTopic eventTopic) {
        this.eventTopic = eventTopic;
    }

}
