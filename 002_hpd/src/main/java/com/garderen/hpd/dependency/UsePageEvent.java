/*
 * An Event subclass with no state or behaviour of its own; its constructors forward to Event, so
 * only the class sets it apart.
 */
package com.garderen.hpd.dependency;

import java.util.Date;

public class UsePageEvent extends Event
{
    public UsePageEvent(String subject, SessionId sessionId)
    {
        super(subject, sessionId);
    }

    public UsePageEvent(String subject, long id, SessionId sessionId)
    {
        super(subject, id, sessionId);
    }

    public UsePageEvent(int type, String subject, Date timestamp, long id, SessionId sessionId)
    {
        super(type, subject, timestamp, id, sessionId);
    }
}
