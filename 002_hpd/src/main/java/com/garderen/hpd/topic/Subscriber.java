package com.garderen.hpd.topic;

import com.garderen.hpd.dependency.Event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Queues events for a single listener and delivers them on its own thread.
 */
class Subscriber implements Runnable {
	private final Logger log = Logger.getLogger(getClass());

	//Reference to topic manager
	private TopicManager topicManager;

	private boolean done = false;

	private long lastConsumed;

	/** Our listener */
	private TopicListener listener;

	/**
	 * More consecutive failures than this reports deliveryFailure and resets the count. It also
	 * caps the backoff at 2^4 s = 16 s.
	 */
	private int MAX_RETRIES = 5;

	private volatile int state = EventTopic.SUBSCRIBER_STATE_NORMAL;

	// Queue size as reported by the server
	private long queueSize;

	//Indicates if there is a thread associated with the subscriber
	private volatile boolean hasThread;

	//Used for naming threads
	private int threadNum;

	// Synchronized queue must be used.
	private Queue events;

	public Subscriber(TopicListener listener, TopicManager topicManager) {
		this.setListener(listener);
		// Starts at the smallest long so any real id passes setLastConsumed, which refuses to move
		// backwards.
		this.setLastConsumed(Long.MIN_VALUE);
		events = new ConcurrentLinkedQueue();

		this.topicManager = topicManager;

		//Start out with no thread.  
		hasThread = false;
		threadNum = 0;

		//Start the delivery thread right away.
		checkThread();
	}

	private String nextThreadName() {
		// The number grows on each restart, e.g. "...Subscriber-abc-0" and then
		// "...Subscriber-abc-1".
		return getClass().getName() + "-" + getListener().getSubscriptionId() + "-" + (threadNum++);
	}

	/**
	 * A thread is started for each subscriber but can be stopped whenever no work remains
	 * or can die prematurely if an unrecoverable error occurs.  Call to ensure there
	 * is a thread for the subscriber.
	 */
	public synchronized void checkThread() {
		// Synchronized so two callers cannot both see no thread and start two.
		if (hasThread == false) {
			String name = getListener().getSubscriptionId();
			log.warn("No subscriber thread associated with [" + name + "]; starting one");
			Thread t = new Thread(this, nextThreadName());
			t.setDaemon(true);
			t.start();
			hasThread = true;
		}
	}

	//Track the last added event id ensures we don't create duplicates.
	private long lastEventQueuedId = -1;
	private int consecutiveErrors;

	public void addEvent(Event event) {
		if (getState() == EventTopic.SUBSCRIBER_STATE_DONT_QUEUE) {
			return;
		}

		if (events.size() > 0) {
			//arrange for the event to be added only if the ID is greater than any ID
			//recently added to the queue.  Note the queue will be non-empty for an indefinite time as
			//events are not consumed until delivery is complete. However the ordering will be
			//consistent and we need only compare to the *last* event added to the queue.
			if (event.getId() <= this.lastEventQueuedId) {
				//duplicate event, not an error
				return;
			}
		}

		//Add the event to the queue and record its id
		this.events.add(event);
		this.lastEventQueuedId = event.getId();

		//Wakeup the consumer thread.
		synchronized (this) {
			// notify needs the monitor, and run waits on this object.
			this.notify();
		}
	}

	public long getLastEventId() {
		if (lastEventQueuedId == -1) {
			//If no events have been added yet just use the last consumed id
			return lastConsumed;
		} else if (lastEventQueuedId > lastConsumed) {
			//Otherwise return the ID of the last event
			return lastEventQueuedId;
		} else {
			//In this case we have only consumed the event, not added it to the queue
			//we will return the lastConsumed id.
			return lastConsumed;
		}
	}

	public void setLastConsumed(long lastSeen) {
		if (lastSeen < this.lastConsumed) {
			//Do not allow reset to smaller ids.  
			return;
		}
		this.lastConsumed = lastSeen;
	}

	/**
	 * Returns the listener.
	 * @return TopicListener
	 */
	public TopicListener getListener() {
		return listener;
	}

	/**
	 * Sets the listener.
	 * @param listener The listener to set
	 */
	public void setListener(TopicListener listener) {
		this.listener = listener;
	}

	public boolean hasWork() {
		// In QUEUE_ONLY events pile up without being delivered.
		return !events.isEmpty() && state == EventTopic.SUBSCRIBER_STATE_NORMAL;
	}

	public void clearWork() {
		events.clear();
		// Setting this to lastConsumed makes getLastEventId report the consumed position, not ids
		// that were dropped.
		lastEventQueuedId = this.lastConsumed;
	}

	public int workSize() {
		return events.size();
	}

	/** Gets the next event but does not consume it. */
	public Event seeNextEvent() {
		return (Event) events.peek();
	}

	/** Gets the next event and consumes it. */
	public Event consumeNextEvent() {
		return (Event) events.remove();
	}

	public synchronized void shutdown() {
		done = true;
		this.notify();
	}

	public int getState() {
		return state;
	}

	public void setQueueSize(long queueSize) {
		this.queueSize = queueSize;
	}

	public long getQueueSize() {
		return queueSize;
	}

	void setState(int state) {
		int oldstate = this.state;
		this.state = state;
		// Only the transition into DONT_QUEUE clears the queue. Setting DONT_QUEUE again leaves it
		// alone.
		if (oldstate != EventTopic.SUBSCRIBER_STATE_DONT_QUEUE && state == EventTopic.SUBSCRIBER_STATE_DONT_QUEUE) {
			clearWork();
		}
	}

	public void run() {
		try {
			while (!done) {
				synchronized (this) {
					// Checked while holding the monitor, so a notify from addEvent or shutdown
					// cannot land between the check and the wait.
					if (!hasWork() && !done) {
						try {
							this.wait();
						} catch (InterruptedException ex) {
						}
					}
					if (done) {
						//Don't do the work as we are asked to shutdown.
						return;
					}
					if (!hasWork()) {
						//woken up without work
						continue;
					}
				}
				try {
					//Deliver outside of the synch block so events can still be queued.
					dowork();
				} catch (ProcessingException ex) {
					log.error("Topic Listener aborted message delivery.  Will be retried later.  Remote exception was the following: ", ex);
					consecutiveErrors++;
				} catch (Exception ex) {
					log.error("An unexpected exception occured during message delivery.  Will be retried later.", ex);
					consecutiveErrors++;
				} catch (Error err) { //last chance to log before the thread goes away
					log.fatal("An error occured during message delivery.  Subscriber thread will die.", err);
					throw err;
				} finally {
					// Runs after every delivery attempt, successful or not.
					topicManager.completedAllWork(this);
					log.trace("EventDispatcher done delivering work.");
				}
				//Handle fallout from error processing events.

				if (consecutiveErrors > MAX_RETRIES) {
					//If we had problems, notify the manager, 
					topicManager.deliveryFailure(this);
					//Then reset the error count
					consecutiveErrors = 0;
				}
				// When the count passed MAX_RETRIES it was reset just above, so that round does
				// not sleep.
				if (consecutiveErrors > 0) {
					//Wait until next event in gradually increasing amounts of time.
					delay(consecutiveErrors);
				}
			}
		} finally {
			log.warn("Subscriber thread " + Thread.currentThread().getName() + " is exiting");
			// Cleared on every exit, including a rethrown Error, so checkThread can start a
			// replacement.
			hasThread = false;
		}
	}

	private void delay(int numErrors) {
		if (numErrors > MAX_RETRIES) {
			//Cap the delay time here.  Should be equivalent to a 16 second delay
			numErrors = MAX_RETRIES;
		}
		//scale exponential backoff.
		long delay = (long) Math.pow(2, numErrors - 1) * 1000;
		if (log.isDebugEnabled()) {
			log.debug("Delaying due to error for: " + delay + "ms");
		}
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
			//an interrupt just ends the delay early
		}
	}

	private void dowork() throws ProcessingException {
		while (hasWork()) {
			//Look at the next event without removing it from the queue
			Event nextEvent = this.seeNextEvent();
			// If onEvent throws, the event stays at the head of the queue and is delivered again
			// on the next pass.
			getListener().onEvent(nextEvent);
			if (log.isDebugEnabled()) {
				log.debug("Delivered event id: " + nextEvent.getId() + " to subscriber: " + this.getListener().getSubscriptionId());
			}
			//If the event is successfully processed consume it
			this.consumeNextEvent();
			topicManager.eventProcessed(getListener().getSubscriptionId(), nextEvent.getId());
			//Reset errors upon successfully processing an event
			consecutiveErrors = 0;
		}
	}
}
