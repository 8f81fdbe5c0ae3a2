package com.garderen.hpd.cache;

import com.garderen.hpd.common.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Stethoscope checks to see if the content refresher daemon (CRD)
 * is running. If the CRD is not heart-beating, then all requests
 * for cached content should be told that they are missing/stale.
 * This Stethoscope defines a <i>heart-beat file</i>. The CRD is
 * presumed to be alive if the heart-beat file has been modified within
 * a certain time period. The time period, as well as the location of the
 * heart-beat file, are configurable.
 * 
 */
public class StandardStethoscope implements Stethoscope
{
    private static final Logger LOG = Logger.getLogger(StandardStethoscope.class);

    /**
     * Volatile so that isHeartBeating can read the state without taking the lock that checkFile
     * holds.
     */
    private File heartbeatFile;
    private int missableHeartbeats;
    private long heartbeatInterval;
    private volatile Date lastModTime;
    private volatile Date nextCheck;
    private volatile boolean beating;
    private volatile long recheckInterval;
    /**
     * The grace period is the margin of error allotted for the time
     * between the modification of the heart-beat file and a check for
     * its lastModified timestamp. To be more precise, this is the maximum
     * time between when the file is last modified and when we next see
     * the file as unmodified. This is set to 999ms.
     */
    public static final int GRACE_PERIOD = 999;

    public StandardStethoscope(File cacheRoot, int missableHeartbeats, long heartbeatInterval)
    {
        // A zero time means any existing file counts as modified on the first check.
        lastModTime = new Date(0);
        heartbeatFile = new File(cacheRoot, Location.L2_HEARTBEAT_FILE_RELATIVE_PATH);
        this.missableHeartbeats = missableHeartbeats;
        this.heartbeatInterval = heartbeatInterval;
        // Until the file supplies its own interval, a missing pulse is rechecked every half
        // interval.
        recheckInterval = heartbeatInterval / 2;
        Date now = new Date();
        // Set to now so that the first checkFile treats the check as due.
        nextCheck = now;
        checkFile(now); // we're feeling for a pulse
    }

    /**
     * Checks to see if the heart-beat file has been seen as being modified.
     * If the file has not been seen as modified, then schedule the next
     * check to be half a heartbeatInterval away. If the file has been seen as
     * modified, use the latest heartbeatInterval from the file to schedule
     * the next check, adding a GRACE_PERIOD to account for sampling errors.
     * 
     * @param effectiveTime the time at which the this stethoscope should
     * check if the CRD is heart-beating.
     * 
     * @return true if CRD is heart-beating, as of effectiveTime.
     */
    private synchronized boolean checkFile(Date effectiveTime)
    {
        // File.lastModified returns 0 when the file does not exist or cannot be read.
        long lm = heartbeatFile.lastModified();

        boolean trace = LOG.isTraceEnabled();
        if (trace)
        {
            LOG.trace("checkFile(" + effectiveTime + ")");
            LOG.trace(" file last modified: " + lm);
            LOG.trace(" last known mod    : " + lastModTime.getTime());
        }

        if (lm == 0)
        { // no file, no heartbeat, not beating

            heartbeatNotDetected(effectiveTime);
        }
        else if (lm != lastModTime.getTime())
        { // file has been modified

            heartbeatDetected(lm, effectiveTime);
        }
        else if (effectiveTime.getTime() < nextCheck.getTime())
        {
            if (beating && LOG.isDebugEnabled())
                LOG.debug("Heartbeat detected, will check again at " + nextCheck);
            else if (!beating && LOG.isEnabledFor(Level.WARN))
                LOG.warn("NO HEARTBEAT DETECTED. " + "All cached content will be treated as stale. "
                        + "Will check again at " + nextCheck);
        }
        else
        { // file has not been modified

            heartbeatNotDetected(effectiveTime);
        }
        return beating;
    }

    private void heartbeatNotDetected(Date effectiveTime)
    {
        beating = false;
        nextCheck = new Date(effectiveTime.getTime() + recheckInterval);
        if (LOG.isEnabledFor(Level.WARN))
            LOG.warn("NO HEARTBEAT DETECTED. " + "All cached content will be treated as stale. " + "Will check again at "
                    + nextCheck);
    }

    private void heartbeatDetected(long lm, Date effectiveTime)
    {
        beating = true;
        lastModTime = new Date(lm);

        FileReader in = null;
        try
        {
            in = new FileReader(heartbeatFile);
            BufferedReader reader = new BufferedReader(in);
            // The first line of the file holds the current interval in milliseconds.
            heartbeatInterval = Long.parseLong(reader.readLine());
        }
        catch (IOException e)
        {
            if (LOG.isEnabledFor(Level.WARN))
                LOG.warn("Problem reading " + heartbeatFile, e);
        }
        catch (NumberFormatException e)
        {
            if (LOG.isEnabledFor(Level.WARN))
                LOG.warn("Problem reading " + heartbeatFile, e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    if (LOG.isEnabledFor(Level.WARN))
                        LOG.warn("Problem closing " + heartbeatFile, e);

                }
            }
        }
        recheckInterval = heartbeatInterval / 2; // in case heartbeat dies
        // Example: interval 10,000 with 2 missable beats gives the next check 3*10,000 + 999 =
        // 30,999 ms later. Until then, beating stays true without reading the file.
        nextCheck = new Date(effectiveTime.getTime() + (1 + missableHeartbeats) * heartbeatInterval + GRACE_PERIOD);

        if (LOG.isDebugEnabled())
            LOG.debug("Heartbeat detected, will check again at " + nextCheck);
    }

    /**
     * Checks without the lock until the scheduled time. After that, checkFile rereads the file
     * under the lock.
     */
    public boolean isHeartBeating(Date effectiveTime)
    {
        if (effectiveTime.getTime() < nextCheck.getTime())
        {
            return beating;
        }
        else
        {
            return checkFile(effectiveTime);
        }
    }

    public Date getNextCheck()
    {
        return nextCheck;
    }

}
