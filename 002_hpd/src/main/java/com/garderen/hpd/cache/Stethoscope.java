package com.garderen.hpd.cache;

import java.util.Date;

/**
 * StandardStethoscope logs a false answer as all cached content being treated as stale.
 */
public interface Stethoscope
{
    /**
     * Returns whether the CRD (content refresher daemon) is 'heart-beating',
     * i.e. running.
     * 
     * @param effectiveTime the time at which to check to see if the CRD
     * is running.
     * 
     * @return true if the CRD is running.
     * 
     * @see com.garderen.hpd.cache.StandardStethoscope for a sample
     * implementation.
     */
    boolean isHeartBeating(Date effectiveTime);

}
