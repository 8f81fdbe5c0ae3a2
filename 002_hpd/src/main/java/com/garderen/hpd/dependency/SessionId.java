package com.garderen.hpd.dependency;

import java.io.Serializable;

import com.garderen.hpd.util.UUIDGenerator;

/**
 * Identifies a dependency manager session. The id also serves as page version, ETag and file name
 * prefix, so toString gives exactly the id and new SessionId(String) reads it back.
 */
public class SessionId implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String id;

    protected SessionId()
    {
    }

    public SessionId(String id)
    {
        this.id = id;
    }

    public static SessionId newSessionId()
    {
        return new SessionId(UUIDGenerator.getUUID());
    }

    public String toString()
    {
        return id;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof SessionId)) return false;
        String other = ((SessionId) o).id;
        return id == null ? other == null : id.equals(other);
    }

    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }
}
