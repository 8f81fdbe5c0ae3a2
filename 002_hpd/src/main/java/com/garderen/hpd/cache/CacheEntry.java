/*
 * Holds a cache entry's control parameters, file family and modification and use times.
 * getValidity runs the subclass check in validate only when more than revalidationInterval
 * milliseconds have passed since the last check, which starts at the creation time, and otherwise
 * reports the entry VALID.
 */
package com.garderen.hpd.cache;

import java.util.Date;

/**
 * Defines the functionality required to manage a cache entry.
 * Tracks the entry's control parameters, file family and the times
 * at which it was last validated and used.
 */

public abstract class CacheEntry {

    private CacheControlParams controlParams;
    private FileFamily family;
    private Date lastModified;

    private static final Date NEVER = new Date(0);

    private Date lastUsed = NEVER;

    /**
     * Volatile, so getValidity callers on different threads see the latest check time without
     * locking.
     */
    private volatile long lastValidated = NEVER.getTime();

    protected CacheEntry(CacheControlParams controlParams, FileFamily family, Date lastModified, Date created) {
        this.controlParams = controlParams;
        this.family = family;
        this.lastModified = lastModified;
        lastValidated = created.getTime();
    }

    public CacheControlParams getControlParams() {
        return controlParams;
    }

    public FileFamily getFamily() {
        return family;
    }
    
    public boolean isExpired(Date effectiveTime) {
        Date expiration = controlParams.getExpiration();
        // An entry without an expiration counts as already expired.
        return (  (expiration == null)
               || (expiration.getTime() < effectiveTime.getTime()));
    }

    public final Validity getValidity(Date effectiveTime, int revalidationInterval, boolean noteAccess) {
        long time = effectiveTime.getTime();
        // With lastValidated 1000 and an interval of 500, time 1600 gives 1100 > 1000 and a real
        // check, while time 1400 returns VALID. The timestamp is updated before validate runs.
        if ((time - revalidationInterval) > lastValidated) {
            lastValidated = time;
            return validate(effectiveTime, noteAccess);
        }
        else {
            return Validity.VALID;
        }
    }
        
    protected abstract Validity validate(Date effectiveTime, boolean noteAccess);
    
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date d) {
        lastModified = d;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void noteUse(Date effectiveDate) {
        // lastUsed only moves forward, so a late call with an earlier date is ignored.
        if (effectiveDate.getTime() > lastUsed.getTime()) {
            lastUsed = effectiveDate;
        }
    }
}
