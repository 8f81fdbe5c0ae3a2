package com.garderen.hpd.cache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * Embodies persistable information that controls the cache entry access policy.
 * The {@link #validate} method determines validity of the entry at a given time.
 */

public interface CacheControlParams extends Serializable {

    Date getExpiration();

    void setExpiration(Date date);

    Date getLastModified();

    void setLastModified(Date date);

    int getRegenPolicy();

    void setRegenPolicy(int n);

    /**
     * When false, a BodyEntry never asks for a stale regeneration.
     */
    boolean getStalePolicy();

    void setStalePolicy(boolean b);

    void save(File file, boolean includeVersion) throws IOException;

    void restore(File file) throws IOException, ParseException;

    String getVersion();

    void setVersion(String version);

    /**
     * A MADE_VALID result makes a BodyEntry move its stale-regen threshold to the effective time
     * or to the expiration.
     */
    Validity validate(Date effectiveTime);

}
