/*
 * An Event subclass with no state or behaviour of its own; each constructor forwards its arguments
 * to the matching Event constructor, so only the class tells it apart.
 */
package com.garderen.hpd.dependency;

import java.util.Date;

public class InvalidateForDeletePageEvent extends Event
{
    public InvalidateForDeletePageEvent(String subject, SessionId sessionId)
    {
        super(subject, sessionId);
    }

    public InvalidateForDeletePageEvent(String subject, long id, SessionId sessionId)
    {
        super(subject, id, sessionId);
    }

    public InvalidateForDeletePageEvent(int type, String subject, Date timestamp, long id, SessionId sessionId)
    {
        super(type, subject, timestamp, id, sessionId);
    }
}
