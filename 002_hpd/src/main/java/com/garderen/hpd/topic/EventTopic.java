package com.garderen.hpd.topic;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dependency.Event;

import java.util.List;

/**
 * Subscriber reads the state constants below to decide whether to queue and whether to deliver.
 */
public interface EventTopic {

	/**
	 * NORMAL queues and delivers. QUEUE_ONLY still queues, but Subscriber.hasWork requires state
	 * 0, so nothing is delivered. DONT_QUEUE drops new events, and the queue is cleared on
	 * entering it.
	 */
	final int SUBSCRIBER_STATE_NORMAL = 0;
	final int SUBSCRIBER_STATE_QUEUE_ONLY = 1;
	final int SUBSCRIBER_STATE_DONT_QUEUE = 2;

	/**
	 * Sends a single event to the event topic.
	 * @param event
	 * @throws HPDException
	 */
	public void sendEvent(Event event) throws HPDException;

	/**
	 * Sends all of the events to the event topic in the order they appear.
	 * 
	 * @param events
	 * @throws HPDException
	 */
	public abstract void sendEvents(List events) throws HPDException;

	/**
	 * Subscribes a listener to the topic.
	 * @param listener
	 * @throws HPDException
	 */
	public void subscribe(TopicListener listener) throws HPDException;

	/**
	 * Unsubscribes a listener from the topic.
	 * @param listener
	 * @throws HPDException
	 */
	public void unsubscribe(TopicListener listener) throws HPDException;

	/**
	 * Causes the implementation to cleanly shutdown.
	 * 
	 */
	public void shutdown();

	/**
	 * Return the ID of the last event.  Use this value to identify events.
	 */
	public long lastEventId();
	
	/**
	 * Returns one of the SUBSCRIBER_STATE_* constants.
	 * @throws ProcessingException
	 */
	public int getSubscriberStatus(String subscriberId) throws ProcessingException;
	
	/**
	 * Force the subscriber into the normal state.  Queued events will be
	 * delivered to the subscriber.  SUBSCRIBER_STATE_DONT_QUEUE has been
	 * set by the implementation, the subscriber should call onEvent()
	 * immediately following this method call.
	 * 
	 * WARNING: the implementation will make a best effort to recover but
	 * if the queue has filled the subscriber may miss events.
	 * 
	 * @param subscriberId the ID of the subscriber to recover.
	 * @param queueOnly true to put the subscriber into SUBSCRIBER_STATE_QUEUE_ONLY, false into
	 *        SUBSCRIBER_STATE_NORMAL.
	 * @throws ProcessingException
	 */
	public void recoverSubscriber(String subscriberId, boolean queueOnly) throws ProcessingException;

	/**
	 * Returns the size of the topic queue.
	 */
	public long getQueueSize();

	/**
	 * @param subscriberId
	 * @return the number of items in the subscriber's queue.
	 */
	public long getSubscriberQueueSize(String subscriberId) throws ProcessingException;
	

}
