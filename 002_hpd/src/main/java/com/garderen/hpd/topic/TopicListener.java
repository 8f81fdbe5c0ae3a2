package com.garderen.hpd.topic;

import com.garderen.hpd.dependency.Event;

/** 
 * Receives events delivered from a topic.
 */
public interface TopicListener {

	/** Gets the subscription ID. */
	String getSubscriptionId();

	/**
	 * Processes an event. Throwing a ProcessingException aborts delivery,
	 * and the event will be retried later.
	 *
	 * @param event the <tt>Event</tt> to process
	 */
	void onEvent(Event event) throws ProcessingException;

}
