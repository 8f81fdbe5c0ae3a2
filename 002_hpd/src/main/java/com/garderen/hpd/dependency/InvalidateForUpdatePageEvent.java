/*
 * An Event subclass with no state or behaviour of its own; each constructor forwards its arguments
 * to the matching Event constructor, so only the class tells it apart.
 */
package com.garderen.hpd.dependency;

import java.util.Date;

public class InvalidateForUpdatePageEvent extends Event
{
    public InvalidateForUpdatePageEvent(String subject, SessionId sessionId)
    {
        super(subject, sessionId);
    }

    public InvalidateForUpdatePageEvent(String subject, long id, SessionId sessionId)
    {
        super(subject, id, sessionId);
    }

    public InvalidateForUpdatePageEvent(int type, String subject, Date timestamp, long id, SessionId sessionId)
    {
        super(type, subject, timestamp, id, sessionId);
    }
}
