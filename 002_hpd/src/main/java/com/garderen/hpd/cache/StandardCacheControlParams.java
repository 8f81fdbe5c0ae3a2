package com.garderen.hpd.cache;

import com.garderen.hpd.util.PropertyReader;
import com.garderen.hpd.util.PropertyWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * The Cache Server CacheControlParams class is used to encapsulate cache control directives.
 */
public class StandardCacheControlParams implements CacheControlParams
{
    /** A serial version uid */
    private static final long serialVersionUID = 20080211L;
    /** The expiration date, or null if not applicable */
    private Date expiration = null;
    /** The default lastModified datestamp */
    private static final Date EPOCH = new Date(0L);
    /** The lastModified datestamp */
    private Date lastModified = EPOCH;
    /** The regenPolicy */
    private int regenPolicy = 1;
    /** The stale policy */
    private boolean stalePolicy = false;
    /** The version */
    private String version = null;
    
    
    public void setExpiration(Date d)
    {
        expiration = d;
    }
    
    public Date getExpiration()
    {
        return expiration;
    }
    
    public Date getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    public int getRegenPolicy()
    {
        return regenPolicy;
    }


    /**
     * Reduces any value to its sign. For example, 5 becomes 1, -3 becomes -1, and 0 stays 0.
     */
    private int normalizeRegenPolicy(int policy)
    {
        return (policy > 0 ? 1 : (policy < 0 ? -1 : 0));
    }
    
    public void setRegenPolicy(int policy)
    {
        regenPolicy = normalizeRegenPolicy(policy);
    }
    

    /**
     * Alias for setRegenPolicy, so a threshold keeps only its sign.
     */
    public void setRegenThreshold(int policy)
    {
        setRegenPolicy(policy);
    }


    public boolean getStalePolicy()
    {
        return stalePolicy;
    }


    public void setStalePolicy(boolean stalePolicy)
    {
        this.stalePolicy = stalePolicy;
    }

    
    public String getVersion()
    {
        return version;
    }

    
    public void setVersion(String version)
    {
        this.version = version;
    }
    

    /**
     * The save method saves (serializes) the contents of this object to disk.
     * The cache manager uses this method to store the control parameter file. If you do not use this method, and do
     * not use the other cache manager API implementations, you do not need to implement this method.
     */
    public void save(File f, boolean includeVersion) throws IOException
    {
        OutputStream os = null;
        try
        {
            os = new BufferedOutputStream(new FileOutputStream(f));
            save(os, includeVersion);
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    // A failure on close is ignored, so an exception thrown while writing is the
                    // one reported.
                    os.close();
                }
                catch (IOException ex)
                {
                    //  Do nothing
                }
            }
        }
    }


    public void save(OutputStream os, boolean includeVersion) throws IOException
    {
        PropertyWriter pw = null;
        try
        {
            pw = new PropertyWriter(os);
            saveGuts(pw, includeVersion);
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }


    /**
     * The restore method restores the contents of this object from a previously written cache control parameter file.
     */
    public void restore(File f) throws IOException, ParseException
    {
        PropertyReader.readProperties(this, f);
    }


    private void saveGuts(PropertyWriter pw, boolean includeVersion)
    {
        if (expiration != null)
        {
            pw.print("expiration", expiration);
        }
        // lastModified defaults to EPOCH rather than null, so it is written unless explicitly set
        // to null.
        if (lastModified != null)
        {
            pw.print("lastModified", lastModified);
        }
        // regenPolicy and stalePolicy are always written. expiration is written only when set, and
        // version only when includeVersion is true and a version exists.
        pw.print("regenPolicy", regenPolicy);
        pw.print("stalePolicy", stalePolicy);
        if (includeVersion && version != null)
        {
            pw.print("version", version);
        }
    }
    
    
    
    /**
     * The validate method returns the validity of a cache entry described by this object at the specified date;
     * this implementation always reports it as valid.
     */
    public Validity validate(Date effectiveTime)
    {
        return Validity.VALID;
    }
}
