/*
 * Holds the shared data of an event: a type code, a subject, a timestamp, a numeric id and the
 * SessionId it belongs to. Each constructor sets only the fields it takes, so the others stay 0 or
 * null. A missing session id is filled with a new one the first time it is read.
 */
package com.garderen.hpd.dependency;

import java.util.Date;

public abstract class Event {

    protected int type;

    protected String subject;

    protected Date timestamp;

    protected long id;

    protected SessionId sessionId;

    public Event(String subject, SessionId sessionId) {
        this.subject = subject;
        this.sessionId = sessionId;
    }

    public Event(String subject, long id, SessionId sessionId) {
        this.subject = subject;
        this.id = id;
        this.sessionId = sessionId;
    }

    public Event(int type, String subject, SessionId sessionId) {
        this.type = type;
        this.subject = subject;
        this.sessionId = sessionId;
    }

    public Event(int type, String subject, Date timestamp, SessionId sessionId) {
        this.type = type;
        this.subject = subject;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
    }

    public Event(int type, String subject, long id, SessionId sessionId) {
        this.type = type;
        this.subject = subject;
        this.id = id;
        this.sessionId = sessionId;
    }

    public Event(int type, String subject, Date timestamp, long id,
            SessionId sessionId) {
        this.type = type;
        this.subject = subject;
        this.timestamp = timestamp;
        this.id = id;
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getSubject() {
        return subject;
    }
    
    /**
     * A new SessionId is created and stored on first read, so later calls return the same one;
     * toString calls this too, so printing an event can assign its id.
     */
    public SessionId getSessionId() {
        if (sessionId == null) {
            sessionId = SessionId.newSessionId();
        }
        return sessionId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        // The runtime class name is printed because the subclasses add no fields and differ only
        // by class.
        sb.append("Event class: ").append(this.getClass().getName());
        sb.append(" id: ").append(getId());
        sb.append(" type: ").append(getType());
        sb.append(" time: ").append(getTimestamp());
        sb.append(" subject: ").append(getSubject());
        sb.append(" sessionId: ").append(getSessionId());
        return sb.toString();
    }

}
