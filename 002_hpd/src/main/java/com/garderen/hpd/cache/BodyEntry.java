package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.util.HeaderMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Embodies the persistent metadata and memory buffer for a rendered body.
 * Related headers are loaded and available immediately. If loading is
 * specified, the body contents are read into memory immediately; otherwise
 * the body is read from its file on use. After the memory buffer is dropped,
 * the body contents are loaded again on the next call to getInputStream.
 */

public final class BodyEntry extends CacheEntry {
    private static final Logger LOGGER = Logger.getLogger(BodyEntry.class);
    
    private final HeaderMap headers;
    private byte[] data;
    private int buffering;
    private Date staleRegenThreshold;
    
    /**
     * NEVER_BUFFER opens the file on every stream request. BUFFER_LAZILY fills memory on the next
     * getInputStream. BUFFER_EAGERLY fills it during construction.
     */
    private static final int NEVER_BUFFER = 0;
    private static final int BUFFER_LAZILY = 1;
    private static final int BUFFER_EAGERLY = 2;

    /** Period in which stale-regen is disallowed */
    private static final long STALE_REGEN_DELTA = 30000L;

    /**
     * A failure reading or parsing the header file becomes HPDException. With load set, the body
     * is read now, and a read failure only downgrades the entry to lazy buffering.
     */
    public BodyEntry(CacheControlParams controlParams, FileFamily family, Date lastModified, boolean load, Date creationTime)
        throws HPDException {
        super(controlParams, family, lastModified, creationTime);
        try {
            headers = HeaderMap.restore(family.getHeaderFile());
            setBuffering(load ? BUFFER_EAGERLY : NEVER_BUFFER);
            resetStaleRegenThreshold(creationTime);
        }
        catch (IOException e) {
            throw new HPDException(e);
        }
        catch (ParseException e) {
            throw new HPDException(e);
        }
    }
    
    /**
     * Resets the point past which a stale-regen may be coordinated.
     */
    private void resetStaleRegenThreshold(Date effectiveTime) {
        long effTime = effectiveTime.getTime();
        Date expiration = getControlParams().getExpiration();
        long expTime = expiration != null ? expiration.getTime() : effTime;
        staleRegenThreshold = expTime > effTime ? expiration : effectiveTime;
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("staleRegen: " + staleRegenThreshold + ", expiration: " + expiration);
        }
    }
    
    public BodyEntry(CacheControlParams controlParams, FileFamily family, Date lastModified, boolean load)
        throws HPDException {
        this(controlParams, family, lastModified, load, new Date());
    }

    public HeaderMap getHeaders() {
        return headers;
    }
    
    /**
     * A failed eager fill falls back to lazy mode rather than failing the caller.
     */
    private void setBuffering(int buffering) {
        this.buffering = buffering;
        if (buffering == BUFFER_EAGERLY) {
            try {
                fillDataBuffer();
            }
            catch (IOException e) {
                if (LOGGER.isEnabledFor(Level.WARN)) {
                    LOGGER.warn("Error loading data buffer, will attempt to load again on actual use");
                }
                this.buffering = BUFFER_LAZILY;
            }
        }
    }

    public File getBody() {
        return getFamily().getBodyFile();
    }

    /**
     * A missing body file invalidates the entry without consulting the control params. Access is
     * noted whenever noteAccess is set, whatever the result. MADE_VALID moves the stale-regen
     * threshold.
     */
    public Validity validate(Date effectiveTime, boolean noteAccess) {
        Validity result = getBody().exists() ? Validity.VALIDATED : Validity.INVALIDATED;
        if (result.isValid()) {
            result = getControlParams().validate(effectiveTime);
            if (result == Validity.MADE_VALID) {
                resetStaleRegenThreshold(effectiveTime);
            }
        }
        if (noteAccess) {
            getFamily().setLastAccessed(effectiveTime.getTime());
        }
        return result;
    }

    public byte[] fillDataBuffer() throws IOException {
        data = readBytes();
        return data;
    }

    /**
     * Without a buffer the file is read on each call and the bytes are not kept.
     */
    public byte[] getBytes() throws IOException {
        return (data != null) ? data : readBytes();
    }

    /**
     * Sizes the array from the file length at the time of the call. Errors on close are logged and
     * ignored.
     */
    private byte[] readBytes() throws IOException {

        int len = (int)getBody().length();
        byte[] b = new byte[len];

        FileInputStream in = null;
        try {
            in = new FileInputStream(getBody());

            BufferedInputStream stream = new BufferedInputStream(in, Math.max(len, 1));
            int off = 0;
            int n;
            while ((off < len) && (n = stream.read(b, off, len - off)) != -1) {
                off += n;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Read " + b.length + " bytes from " + getBody());
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    if (LOGGER.isEnabledFor(Level.WARN)) {
                        LOGGER.warn("Ignoring error closing InputStream: " + getBody());
                    }
                }
            }
        }
        return b;
    }

    /**
     * Buffering becomes lazy after a drop, so the next getInputStream reloads into memory even for
     * an entry created with NEVER_BUFFER.
     */
    public void dropDataBuffer() {
        if (LOGGER.isDebugEnabled()) {
            long l = (data != null) ? data.length : 0;
            if (l > 0) {
                LOGGER.debug("Dropping " + l + " bytes from memory");
            }
        }
        data = null;
        setBuffering(BUFFER_LAZILY);
    }

    /**
     * Uses the buffer length when buffered, so the value matches what getInputStream serves.
     */
    public long getContentLength() {
        return
            (data != null)
                ? (long)data.length
                : getBody().length();
    }

    /**
     * An existing buffer wins. Lazy mode fills the buffer and serves it. Otherwise a new file
     * stream is opened, which the caller must close.
     */
    public InputStream getInputStream() throws IOException {
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        else if (buffering == BUFFER_LAZILY) {
            fillDataBuffer();
            return new ByteArrayInputStream(data);
        }
        else {
            return new FileInputStream(getBody());
        }
    }

    public String getInputStreamDescription() {
        return (data != null) ? "memory buffer" : getBody().getAbsolutePath();
    }

    public int getDataSize() {
        return (data != null) ? data.length : 0;
    }
    
    /**
     * When a request arrives beyond the specified {@link #staleRegenThreshold},
     * a regeneration will (possibly) be issued to ensure that the cache stays
     * in sync with the content managed by the source application.
     */
    public boolean needsStaleRegen(Date effectiveTime) {
        if (!getControlParams().getStalePolicy()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stale regen is disabled due to stale policy");
            }
            return false;
        }
        long effTime = effectiveTime.getTime();
        long regenTime = staleRegenThreshold.getTime();
        // Check without the lock: requests more than 30 seconds before the threshold return here.
        if (effTime + STALE_REGEN_DELTA < regenTime) {
            return false;
        }
        synchronized (this) {
            
            /*
             * Coordinate the stale regeneration by synchronizing and appropriately
             * updating the targeted regeneration time.
             */ 
            regenTime = staleRegenThreshold.getTime();
            if (effTime < regenTime) {
                return false;
            }
            
            /*
             * A stale-regen may be in order; the next threshold is the
             * effective time plus the specified interval.
             */ 
            regenTime = effTime;
            
            Date expiration = getControlParams().getExpiration();
            long expTime = expiration != null ? expiration.getTime() : effTime;
            long nextRegenTime = regenTime + STALE_REGEN_DELTA;
            // The expiration is under 30 seconds ahead, has passed, or is absent. Claim this
            // regeneration and push the threshold out so concurrent requests see false.
            if (nextRegenTime >= expTime) {
                staleRegenThreshold = new Date(nextRegenTime);
                
                /*
                 * Return TRUE here only to coordinate a regeneration.
                 */
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Stale regen threshold exceeded");
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("staleRegen: " + staleRegenThreshold + ", expiration: " + expiration);
                    }
                }
                return true;
            }
            /*
             * Reset the stale threshold and return FALSE so we don't attempt a regeneration.
             */
            resetStaleRegenThreshold(effectiveTime);
            return false;
        }
    }
}
