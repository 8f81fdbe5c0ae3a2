package com.garderen.hpd.topic;

/**
 * Subscriber calls completedAllWork after every delivery attempt, even failed ones. It calls
 * deliveryFailure only after more than MAX_RETRIES consecutive errors.
 */
public interface TopicManager {

/**
 * Indicates that an event has been processed by a subscriber.
 * This function provides the manager with information it needs
 * about subscriber state without exposing the guts to the
 * subscriber.
 * @param subscriberId
 * @param eventId
 */
public void eventProcessed (String subscriberId, long eventId);

/**
 * Indicates that all of the given subscribers scheduled work is
 * completed.
 *
 */
public void completedAllWork (Subscriber subscriber);

/**
 * Indicates failure to deliver a particular event to a particular subscriber.
 * Allows the manager to deal with the situation.
 * 
 * @param failedSubscriber
 */
public void deliveryFailure(Subscriber failedSubscriber);


}
