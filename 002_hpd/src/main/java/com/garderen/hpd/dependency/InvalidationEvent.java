/*
 * Describes one invalidation as a type code (UPDATE, DELETE or ALL), a subject string and a
 * timestamp. A shared INVALIDATE_ALL_EVENT uses the FQN of a fixed token dependency as its
 * subject. compareTo orders events by timestamp, though the class declares no Comparable.
 */
package com.garderen.hpd.dependency;

import com.garderen.hpd.api.DependencyName;

import java.util.Date;

public class InvalidationEvent
{
    
    public void setTimestamp(Date d)
    {
        // Only fills a null timestamp, so the first value set wins; the two-argument constructor
        // always sets one.
        if(this.timestamp == null)
            this.timestamp = d;
    }

    public static final int UPDATE = 1;
    public static final int DELETE = 2;
    public static final int ALL = 3;

    private int type;

    private String subject;

    private Date timestamp;

    public static final String INVALIDATE_EVERYTHING_TOKEN = "INVALIDATE_ANYTHING_TOKEN";

    /**
     * An empty scope plus the token id; its FQN becomes the subject of the ALL event.
     */
    public static final DependencyName INVALIDATE_EVERYTHING_DEPENDENCY_NAME = new DependencyName("",
            InvalidationEvent.INVALIDATE_EVERYTHING_TOKEN);

    public static final String INVALIDATE_EVERYTHING_DEPENDENCY_FQN = InvalidationEvent.INVALIDATE_EVERYTHING_DEPENDENCY_NAME
            .getFQN();

    /**
     * Its timestamp is fixed when the class is loaded.
     */
    public static final InvalidationEvent INVALIDATE_ALL_EVENT = new InvalidationEvent(InvalidationEvent.ALL,
            InvalidationEvent.INVALIDATE_EVERYTHING_DEPENDENCY_FQN, new Date());

    public InvalidationEvent(int type, String subject, Date timestamp)
    {
        this.type = type;
        this.subject = subject;
        this.timestamp = timestamp;
    }

    public InvalidationEvent(int type, String subject)
    {
        this.type = type;
        this.subject = subject;
        this.timestamp = new Date();
    }

    public int compareTo(Object o)
    {
        if (!(o instanceof InvalidationEvent))
        {
            // Any other object, null included, sorts as greater than this event.
            return -1;
        }
        // A null timestamp on either side throws NullPointerException.
        return this.timestamp.compareTo(((InvalidationEvent) o).getTimestamp());
    }

    public String getSubject()
    {
        return this.subject;
    }

    public int getType()
    {
        return this.type;
    }

    public Date getTimestamp()
    {
        return this.timestamp;
    }
}
