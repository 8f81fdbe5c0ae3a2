package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.StandardCacheAddressConfig;
import com.garderen.hpd.util.PropertyReader;
import com.garderen.hpd.util.PropertyReaderHandler;
import com.garderen.hpd.util.PropertyWriter;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * @exclude
 * A FileFamily is a set of files which belongs to the same primary or
 * secondary cache address.
 * Conceptually, the files can be summarized as follows:
 *
 * <dl>
 * <dt>primary address</dt>
 * <dd>The address of the cached object. The primary address is used to get
 * the location of the vary file, if one exists. </dd>
 * <dt>secondary address</dt>
 * <dd>The address of a single variation, as returned by the
 * RequestSignature.getSecondaryAddress() method. The secondary address is
 * used as the location of the body, header, and regen files, which are all
 * located within the secondary directory.
 * </dd>
 * <dt>Variations file (*.vary)</dt>
 * <dd>The variations file records all variations encountered by clients while
 * requesting a single page URI. At runtime, these recorded parameters are
 * used to derive the unique cache identifiers for each variation.</dd>
 * <dt>Body file (*.body)</dt>
 * <dd>A body file contains the HTTP content of a respone object. There may
 * be one body file for each variation.</dd>
 * <dt>Header file (*.headers)</dt>
 * <dd>A header file contains all HTTP headers associated with a particular
 * variation.</dd>
 * <dt>Parameter file (*.params)</dt>
 * <dd>The parameter file contains the saved control parameters of the
 * cached object.</dd>
 * <dt>Regeneration file (*.regen)</dt>
 * <dd>The regeneration file encodes the information required for
 * regenerating the contents of the file (body and header).
 * </dd>
 * </dl>
 */
public final class FileFamily implements Serializable
{
    private static final Logger log = Logger.getLogger(FileFamily.class);
    /**
     * Changing this value makes previously serialized families fail to deserialize.
     */
    private static final long serialVersionUID = 20080225;

    /** Single character that separates cache address fields within a file name. */
    public static final char FIELD_SEPARATOR = '.';

    /** Extension added to cache files that were created in a "pending"
     * fashion, and may never have been used or completed. */
    public static final String PENDING_EXTN = ".pending";

    /** Extension added to cache "finalize" files */
    public static final String PENDING_FINALIZED_EXTN = ".finalize" + PENDING_EXTN;

    /** Extension for the body file. This file stores the output of either a page
     * render or a file contents. */
    public static final String BODY_EXTN = ".body";
    /** Extension for the temporary body file. This file stores the output of
     * a page render into a temporary location before being finalized. */
    public static final String TEMP_BODY_EXTN = BODY_EXTN + PENDING_EXTN;

    /** Extension for the header file. This file stores all HTTP headers that
     * are associated with the body file. */
    public static final String HEADER_EXTN = ".headers";
    /** Extension for the temporary header file. This file stores all headers
     * in a temporary location until the caching operation is finalized. */
    public static final String TEMP_HEADER_EXTN = HEADER_EXTN + PENDING_EXTN;

    /** Extension for the variations file. This file stores all recorded client
     * parameter variation values, which are later used as secondary cache addresses. */
    public static final String VARY_EXTN = ".vary";
    /** Extension for the temporary variation file. This file stores recorded
     * client parameter variation values in a temporary location until the caching
     * operation is finalized. */
    public static final String TEMP_VARY_EXTN = VARY_EXTN + PENDING_EXTN;

    /** Extension for the parameters file. This file stores all relevant <tt>CacheControlParams</tt> */
    public static final String PARAM_EXTN = ".params";
    /** Extension for the temporary parameters file. This file stores all
     * relevent <tt>CacheControlParams</tt> data until the caching
     * operation is finalized. */
    public static final String TEMP_PARAM_EXTN = PARAM_EXTN + PENDING_EXTN;

    /** Extension for the content regeneration file. This file stores all
     * regeneration information that is needed for asynchronous regeneration. */
    public static final String REGEN_EXTN = ".regen";
    /** Extension for the temporary content regeneration file. This file stores
     * all regeneration information in a temporary file until the caching
     * operation is finalized. */
    public static final String TEMP_REGEN_EXTN = REGEN_EXTN + PENDING_EXTN;

    /** Extension for the access file. This file does nothing but set its modified time
     * when wished. It is used to track when cached representations were accessed. */
    public static final String ACCESS_EXTN = ".access";
    /** Extension for the temporary access file. */
    public static final String TEMP_ACCESS_EXTN = ACCESS_EXTN + PENDING_EXTN;

    // static field names for use in writing out as a properties list
    private static final String PATH_ENCODE_STR = "pathEncodeStr";
    /**
     * These keys are written by saveToFile() and matched by FileFamilyReaderHandler; a renamed key
     * is logged as unknown when older files are read and its field stays unset.
     */
    private static final String PRI_ADDR_STR = "priAddr";
    private static final String SEC_ADDR_STR = "secAddr";
    private static final String TMP_FILE_PREFIX_STR = "tmpFilePrefix";
    private static final String REGEN_REQUEST_ID_STR = "regenId";
    private static final String REGEN_REQUEST_TIME_STR = "regenRequestTime";
    private static final String VERSION_STR = "version";

    private File cacheRoot = null;
    private File bodyFile = null;
    private File tmpBodyFile = null;
    private File variationsFile = null;
    private File tmpVariationsFile = null;
    private File variationsParamFile = null;
    private File tmpVariationsParamFile = null;
    private File headerFile = null;
    private File tmpHeaderFile = null;
    private File paramFile = null;
    private File tmpParamFile = null;
    private File regenFile = null;
    private File tmpRegenFile = null;
    private File accessFile = null;
    private File tmpAccessFile = null;
    private File variationsAccessFile = null;
    private File tmpVariationsAccessFile = null;
    private boolean hasVariations = false; // no variations by default

    // path encoding
    private int [] pathEncodingArray = StandardCacheAddressConfig.DEFAULT_PATH_NBITS;

    // prefix for temporary file names
    private String tmpFilePrefix = "";

    // primary and secondary addresses
    private CacheAddress primaryAddress = null;
    private CacheAddress secondaryAddress = null;

    // primary and secondary directories
    private File primaryDir = null;
    private File secondaryDir = null;

    /**
     * Boxed so that null marks a hash code not yet computed.
     */
    private Integer hashCode = null;

    // id and time of the regeneration request
    private transient String regenRequestId = null;
    private transient Long regenRequestTime = null;

    private String version = null;

    /**
     * Constructor (single unique instance)
     *
     * @param root The file system root directory where all cache files are stored.
     * @param pathEncodingArray An array where each element specifies the size of the
     *        encoded path element.
     * @param rs The request signature for this file family.
     * @param tmpFilePrefix An optional prefix for naming temporary files.
     */
    public FileFamily(File root, int[] pathEncodingArray, RequestSignature rs, String tmpFilePrefix)
    {
        // The request signature supplies both addresses, so variations apply whenever they differ.
        this(root, pathEncodingArray, rs.getPrimaryAddress(), rs.getSecondaryAddress(), tmpFilePrefix);
    }

    /**
     * Constructor (single unique instance)
     *
     * @param root The file system root directory where all cache files are stored.
     * @param pathEncodingArray An array where each element specifies the size of the
     *        encoded path element.
     * @param ca The cache address for this file family.
     * @param tmpFilePrefix An optional prefix for naming temporary files.
     */
    public FileFamily(File root, int[] pathEncodingArray, CacheAddress ca, String tmpFilePrefix)
    {
        // A single address serves as both primary and secondary, so the family has no variations.
        this(root, pathEncodingArray, ca, ca, tmpFilePrefix);
    }

    /**
     * Constructor (single unique instance)
     *
     * @param root The file system root directory where all cache files are stored.
     * @param pathEncodingArray An array where each element specifies the size of the
     *        encoded path element.
     * @param priAddr The primary cache address for this file family.
     * @param secAddr The secondary cache address for this file family.
     * @param tmpFilePrefix An optional prefix for naming temporary files.
     */
    public FileFamily(File root, int[] pathEncodingArray, CacheAddress priAddr, CacheAddress secAddr,
        String tmpFilePrefix)
    {
        this.cacheRoot = root;
        this.pathEncodingArray = pathEncodingArray;
        this.primaryAddress = priAddr;
        // A null secondary address means no variations: both directories and all file names then
        // come from the primary address.
        this.secondaryAddress = (secAddr != null) ? secAddr : priAddr;
        if (tmpFilePrefix != null)
        {
            this.tmpFilePrefix = tmpFilePrefix;
        }
        // priAddr must not be null; hasVariations is true only when the two addresses differ by
        // equals().
        this.hasVariations = !primaryAddress.equals(secondaryAddress);
    }

    public int hashCode()
    {
        return computeHashCode();
    }

    public RequestSignature checkVariations(HttpServletRequest request)
        throws IOException, ParseException
    {
        // If the variations file is readable...
        File f = this.getVariationsFile();
        // Only a readable vary file moves this family to the variation matching the request;
        // otherwise the secondary address is unchanged and null is returned.
        if (f.canRead())
        {
            // Generate the StandardRequestSignature from the request object and variations file.
            RequestSignature signature = new StandardRequestSignature(request, f);
            // Use this secondaryAddress
            this.setSecondaryAddress(signature.getSecondaryAddress());
            return signature;
        }
        return null;
    }

    /**
     * Is there locally-recorded variations information for this file-family?
     *
     * @return True if the variations info. can be found.
     */
    public boolean needsVariationInfo()
    {
        // True whenever the vary file in the primary directory can be read.
        File f = this.getVariationsFile();
        return f.canRead();
    }

    private void setRegenRequestId(String id)
    {
        this.regenRequestId = id;
    }

    /**
     * Get regeneration request id for this file family.
     */
    public String getRegenRequestId()
    {
        return this.regenRequestId;
    }

    private void setRegenRequestTime(Long time)
    {
        this.regenRequestTime = time;
    }

    /**
     * Get regeneration request time for this file family.
     */
    public Long getRegenRequestTime()
    {
        return this.regenRequestTime;
    }

    private void setSecondaryAddress(CacheAddress ca)
    {
        // Use the cache address passed to this method as the secondary address
        this.secondaryAddress = ca;
        this.hasVariations = !this.primaryAddress.equals(this.secondaryAddress);

        // Update the cached file items, so they are recreated when next accessed
        this.bodyFile = null;
        this.variationsFile = null;
        this.variationsParamFile = null;
        this.headerFile = null;
        this.paramFile = null;
        this.regenFile = null;
        this.accessFile = null;
        this.variationsAccessFile = null;
        this.tmpBodyFile = null;
        this.tmpVariationsFile = null;
        this.tmpVariationsParamFile = null;
        this.tmpHeaderFile = null;
        this.tmpParamFile = null;
        this.tmpRegenFile = null;
        this.tmpAccessFile = null;
        this.tmpVariationsAccessFile = null;
        this.primaryDir = null;
        this.secondaryDir = null;
        // The hash code is built from the secondary address, so it is cleared here and rebuilt on
        // next use; hashCode() and equals() change along with the address.
        this.hashCode = null;
    }

    private void mkdir(File dir) throws HPDException
    {
        // NOTE: mkdirs() will return false if another process
        // simultaneously creates the directory. So we also
        // test isDirectory() to verify that it really doesn't
        // exist.
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            throw new HPDException("Cannot create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Both directories must exist before family files are written: the primary one holds the vary,
     * params and access files shared by variations, the secondary one the per-variation files.
     */
    public void mkdirs() throws HPDException
    {
        this.mkdir(this.getPrimaryDir());
        this.mkdir(this.getSecondaryDir());
    }

    public RequestSignature checkRegenFile()
        throws IOException, ParseException
    {
        RequestSignature result = null;
        File f = this.getRegenFile();
        // Returns null when the regen file for the current version does not exist.
        if (f != null && f.exists())
        {
            if (log.isDebugEnabled()) { log.debug("parsing " + f.getAbsolutePath()); }
            result = new StandardRequestSignature(f);
        }
        else if (log.isDebugEnabled())
        {
            log.debug((f == null) ? "regenFile is null" : f.getAbsolutePath() + " does not exist");
        }
        return result;
    }

    /**
     *
     * Get the cache root directory for this FileFamily instance
     */
    public File getCacheRoot()
    {
        return cacheRoot;
    }

    /**
     *
     * Get the path encoding array for this FileFamily instance
     */
    public int[] getPathEncodingArray()
    {
        return pathEncodingArray;
    }

    /**
     *
     * Get the temporary file prefix for this FileFamily instance
     */
    public String getTmpFilePrefix()
    {
        return tmpFilePrefix;
    }

    /**
     *
     * Get the primary address for this FileFamily instance
     */
    public CacheAddress getPrimaryAddress()
    {
        return primaryAddress;
    }

    /**
     *
     * Get the secondary address for this FileFamily instance
     */
    public CacheAddress getSecondaryAddress()
    {
        return secondaryAddress;
    }

    private File getPrimaryDir()
    {
        if (this.primaryDir == null)
        {
            // Computed once from the address, cache root and path encoding, and kept until the
            // secondary address changes.
            this.primaryDir = this.primaryAddress.getDirectory(this.cacheRoot, this.pathEncodingArray);
        }
        return this.primaryDir;
    }

    private File getSecondaryDir()
    {
        if (this.secondaryDir == null)
        {
            this.secondaryDir = this.secondaryAddress.getDirectory(this.cacheRoot, this.pathEncodingArray);
        }
        return this.secondaryDir;
    }

    /**
     * Get the version of this cache entry.
     *
     * @return The version of this cache entry, read from the parameter file
     * if it is not yet known.
     */
    public String getVersion()
    {
        if (this.version == null)
        {
            // A null result is not cached, so each call reads the parameter file again until a
            // version is found or set.
            this.version = getParamFileVersion(this.getParamFile());
        }
        return this.version;
    }

    /**
     * Set the version of this cache entry.
     *
     * @param version The version of this cache element.
     */
    private void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Set the version of this file family from saved control parameters.
     *
     * @param params The <code>CacheControlParams</code> instance which were
     * saved for this file family.
     */
    public void setVersionFrom(CacheControlParams params)
    {
        this.setVersion(params.getVersion());
    }

    /**
     * Recover the version information for a cached object from the
     * <code>paramFile</code> for that object. The <code>paramFile</code>
     * is read for saved control parameters, from which the version is
     * extracted. Errors while reading the file are logged.
     *
     * @return The version of the cached object, or <code>null</code>.
     */
    public static String getParamFileVersion(File paramFile)
    {
        String version = null;
        if (paramFile != null && paramFile.isFile() && paramFile.canRead())
        {
            CacheControlParams params = new StandardCacheControlParams();
            try
            {
                params.restore(paramFile);
            }
            catch (Exception e)
            {
                // The failure is only logged; the version is still taken from whatever the params
                // object holds after the failed restore.
                log.error("Unable to recover version information from " + paramFile.getAbsolutePath());
            }
            version = params.getVersion();
        }
        return version;
    }

    public boolean hasVariations()
    {
        return hasVariations;
    }

    public boolean exists(boolean tempFiles)
    {
        File[] files = getFiles(tempFiles);
        for (File f : files)
        {
            // True as soon as any one member of the family exists, not only when all do.
            if (f.exists()) return true;
        }
        return false;
    }

    public long length(boolean tempFiles)
    {
        File[] files = getFiles(tempFiles);
        return Util.totalSizeOfFiles(files, false);
    }

    public int sizeInKb(boolean tempFiles)
    {
        File[] files = getFiles(tempFiles);
        // The long total is narrowed to int.
        return (int) Util.totalSizeOfFiles(files, true);
    }

    public long lastModified(boolean tempFiles)
    {
        // File.lastModified() returns 0 when the parameter file is missing.
        return tempFiles ? getTmpParamFile().lastModified() : getParamFile().lastModified();
    }

    public long lastAccessed(boolean tempFiles)
    {
        long result = tempFiles ? getTmpAccessFile().lastModified() : getAccessFile().lastModified();
        // An access file that was never created reports 0, so the parameter file's time stands in;
        // both missing gives 0.
        return result != 0 ? result : lastModified(tempFiles);
    }

    public long lastAccessed()
    {
        return lastAccessed(false);
    }

    public boolean setLastAccessed(long time, boolean tempFiles)
    {
        boolean result = false;
        // The access file stays empty; only its modification time is read and written.
        File af = tempFiles ? getTmpAccessFile() : getAccessFile();
        if (!af.exists())
        {
            // If "creation" fails then just return immediately without checking for write access.
            try
            {
                // createNewFile() returns false when another caller created the file first, which
                // is harmless here; only an IOException ends the call early.
                af.createNewFile();
            }
            catch (IOException e)
            {
                if (log.isTraceEnabled()) { log.trace(af + " could not be created, but this is probably no cause for concern"); }
                return false;
            }
        }
        if (af.canWrite())
        {
            if (log.isTraceEnabled()) { log.trace(af + ": set last mod time to " + time); }
            // Returns false when the file system refuses the new time.
            result = af.setLastModified(time);
        }
        else
        {
            if (log.isTraceEnabled()) { log.trace(af + " could not be updated, but this is probably no cause for concern"); }
        }
        return result;
    }

    public boolean setLastAccessed(long time)
    {
        return setLastAccessed(time, false);
    }

    public File[] getFiles(boolean tempFiles)
    {
        if (tempFiles)
        {
            // With variations the set adds the primary-address vary, params and access files
            // shared by all variations. Without them both addresses are equal, so the secondary
            // files already cover the primary ones.
            return hasVariations() ?
                new File[] { getTmpParamFile(), getTmpVariationsParamFile(), getTmpBodyFile(), getTmpHeaderFile(), getTmpRegenFile(), getTmpVariationsFile(), getTmpAccessFile(), getTmpVariationsAccessFile() } :
                new File[] { getTmpParamFile(), getTmpBodyFile(), getTmpHeaderFile(), getTmpRegenFile(), getTmpAccessFile() };
        }
        else
        {
            return hasVariations() ?
                new File[] { getParamFile(), getVariationsParamFile(), getBodyFile(), getHeaderFile(), getRegenFile(), getVariationsFile(), getAccessFile(), getVariationsAccessFile() } :
                new File[] { getParamFile(), getBodyFile(), getHeaderFile(), getRegenFile(), getAccessFile() };
        }
    }

    /**
     * Get all the files in this family that match the given <code>version</code>.
     *
     * @param version The version of the cached object for which the files are requested.
     * The version must not be <code>null</code>. The version parameter is used to generate
     * the names for the body, header, and regeneration files.
     * @return An array of <code>File</code> objects that match the given
     * <code>version</code>.
     */
    public File[] getFilesForPreviousVersion(String version)
    {
        assert version != null: "version cannot be null";
        // Only body, header and regen names depend on the version; params, access and vary files
        // are shared by every version and are the current ones.
        return hasVariations() ?
            new File[] { getParamFile(), getVariationsParamFile(), getBodyFile(version), getHeaderFile(version), getRegenFile(version), getVariationsFile(), getAccessFile(), getVariationsAccessFile() } :
            new File[] { getParamFile(), getBodyFile(version), getHeaderFile(version), getRegenFile(version), getAccessFile() };
    }

    public File getBodyFile()
    {
        if (bodyFile == null)
        {
            // The name is fixed on first call from the version known then; a later
            // setVersionFrom() does not change it. With no readable parameter file the version is
            // null and the name holds the text "null", as in "abc.null.body".
            bodyFile = getBodyFile(getVersion());
        }
        return bodyFile;
    }

    /**
     * Get the body file that matches the given <code>version</code>.
     *
     * @param version The version of the body file to get. The version
     * parameter is used as part of the body file name.
     * @return A <code>File</code> object that matches the given
     * <code>version</code>.
     */
    public File getBodyFile(String version)
    {
        return new File(getSecondaryDir(), body(secondaryAddress, false, version));
    }

    public File getVariationsFile()
    {
        if (variationsFile == null)
        {
            // The vary file is named after the primary address alone, as in "abc.vary", and is
            // shared by every variation of that address.
            variationsFile = new File(getPrimaryDir(), vary(primaryAddress, false));
        }
        return variationsFile;
    }

    /**
     * Retrieve the variations parameter file for the primary address.
     */
    public File getVariationsParamFile()
    {
        if (variationsParamFile == null)
        {
            variationsParamFile = new File(getPrimaryDir(), param(primaryAddress, false));
        }
        return variationsParamFile;
    }

    /**
     * Retrieve the access file for the primary address.
     */
    public File getVariationsAccessFile()
    {
        if (variationsAccessFile == null)
        {
            variationsAccessFile = new File(getPrimaryDir(), access(primaryAddress, false));
        }
        return variationsAccessFile;
    }

    public File getHeaderFile()
    {
        if (headerFile == null)
        {
            headerFile = getHeaderFile(getVersion());
        }
        return headerFile;
    }

    /**
     * Get the header file that matches the given <code>version</code>.
     *
     * @param version The version of the header file to get. The version
     * parameter is used as part of the header file name.
     * @return A <code>File</code> object that matches the given
     * <code>version</code>.
     */
    public File getHeaderFile(String version)
    {
        return new File(getSecondaryDir(), hdr(secondaryAddress, false, version));
    }

    public File getParamFile()
    {
        if (paramFile == null)
        {
            // The parameter file carries no version in its name, which is why the version can be
            // recovered from it before the versioned names are built.
            paramFile = new File(getSecondaryDir(), param(secondaryAddress, false));
        }
        return paramFile;
    }

    public File getRegenFile()
    {
        if (regenFile == null)
        {
            regenFile = getRegenFile(getVersion());
        }
        return regenFile;
    }

    /**
     * Get the regeneration file that matches the given <code>version</code>.
     *
     * @param version The version of the regeneration file to get. The version
     * parameter is used as part of the regeneration file name.
     * @return A <code>File</code> object that matches the given
     * <code>version</code>.
     */
    public File getRegenFile(String version)
    {
        return new File(getSecondaryDir(), regen(secondaryAddress, false, version));
    }

    /**
     * Retrieve the access file for the secondary address.
     */
    public File getAccessFile()
    {
        if (accessFile == null)
        {
            accessFile = new File(getSecondaryDir(), access(secondaryAddress, false));
        }
        return accessFile;
    }

    public File getTmpBodyFile()
    {
        if (tmpBodyFile == null)
        {
            // Temporary names have no version, so a render can be written before its version is
            // known.
            tmpBodyFile = new File(getSecondaryDir(), body(secondaryAddress, true, null));
        }
        return tmpBodyFile;
    }

    public File getTmpVariationsFile()
    {
        if (tmpVariationsFile == null)
        {
            tmpVariationsFile = new File(getPrimaryDir(), vary(primaryAddress, true));
        }
        return tmpVariationsFile;
    }

    /**
     * Retrieve the temporary variations parameter file for the primary address.
     */
    public File getTmpVariationsParamFile()
    {
        if (tmpVariationsParamFile == null)
        {
            tmpVariationsParamFile = new File(getPrimaryDir(), param(primaryAddress, true));
        }
        return tmpVariationsParamFile;
    }

    /**
     * Retrieve the temporary access file for the primary address.
     */
    public File getTmpVariationsAccessFile()
    {
        if (tmpVariationsAccessFile == null)
        {
            tmpVariationsAccessFile = new File(getPrimaryDir(), access(primaryAddress, true));
        }
        return tmpVariationsAccessFile;
    }

    public File getTmpHeaderFile()
    {
        if (tmpHeaderFile == null)
        {
            tmpHeaderFile = new File(getSecondaryDir(), hdr(secondaryAddress, true, null));
        }
        return tmpHeaderFile;
    }

    public File getTmpParamFile()
    {
        if (tmpParamFile == null)
        {
            tmpParamFile = new File(getSecondaryDir(), param(secondaryAddress, true));
        }
        return tmpParamFile;
    }

    public File getTmpRegenFile()
    {
        if (tmpRegenFile == null)
        {
            tmpRegenFile = new File(getSecondaryDir(), regen(secondaryAddress, true, null));
        }
        return tmpRegenFile;
    }

    /**
     * Retrieve the temporary access file for the secondary address.
     */
    public File getTmpAccessFile()
    {
        if (tmpAccessFile == null)
        {
            tmpAccessFile = new File(getSecondaryDir(), access(secondaryAddress, true));
        }
        return tmpAccessFile;
    }

    public boolean equals(Object ff)
    {
        // Two families are equal exactly when the key strings used by computeHashCode() are equal;
        // nothing else is compared.
        return (ff != null && ff instanceof FileFamily && this.hashCode() == ff.hashCode()
            && this.keyString().equals(((FileFamily) ff).keyString()));
    }

    /**
     * The key string joins prefix, secondary address, primary address and the path encoding
     * string. Prefix "w1", primary "a" and secondary "b" give "w1.b.a" followed by the encoding
     * string. Equal addresses collapse to "w1.a" plus the encoding string. The cache root and the
     * version take no part.
     */
    private String keyString()
    {
        String priAddr = primaryAddress.getAddress();
        String secAddr = secondaryAddress.getAddress();
        String pathEncodingStr = StandardCacheAddressConfig.getPathEncodeStr(this.pathEncodingArray);
        return this.tmpFilePrefix + FIELD_SEPARATOR + ((priAddr.equals(secAddr)) ? priAddr : (secAddr + FIELD_SEPARATOR + priAddr)) + pathEncodingStr;
    }

    private int computeHashCode()
    {
        if (this.hashCode == null)
        {
            this.hashCode = keyString().hashCode();
        }
        return this.hashCode.intValue();
    }

    private String body(CacheAddress ca, boolean isTemp, String version)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_BODY_EXTN;
        }
        else
        {
            // Final names carry the version and live in the secondary directory: address "abc" and
            // version "3" give "abc.3.body". Temporary names carry the prefix and no version:
            // prefix "w1" gives "w1.abc.body.pending".
            return ca.getAddress() + FIELD_SEPARATOR + version + BODY_EXTN;
        }
    }

    private String hdr(CacheAddress ca, boolean isTemp, String version)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_HEADER_EXTN;
        }
        else
        {
            return ca.getAddress() + FIELD_SEPARATOR + version + HEADER_EXTN;
        }
    }

    private String vary(CacheAddress ca, boolean isTemp)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_VARY_EXTN;
        }
        else
        {
            return ca.getAddress() + VARY_EXTN;
        }
    }

    /**
     * Get the parameters file name of the specified <code>ca</code> address.
     */
    private String param(CacheAddress ca, boolean isTemp)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_PARAM_EXTN;
        }
        else
        {
            return ca.getAddress() + PARAM_EXTN;
        }
    }

    private String regen(CacheAddress ca, boolean isTemp, String version)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_REGEN_EXTN;
        }
        else
        {
            return ca.getAddress() + FIELD_SEPARATOR + version + REGEN_EXTN;
        }
    }

    /**
     * Get the access file name of the specified <code>ca</code> address.
     */
    private String access(CacheAddress ca, boolean isTemp)
    {
        if (isTemp)
        {
            return this.tmpFilePrefix + FIELD_SEPARATOR + ca.getAddress() + TEMP_ACCESS_EXTN;
        }
        else
        {
            return ca.getAddress() + ACCESS_EXTN;
        }
    }

    /**
     * Save the information about this instance as a list of "name=value"
     * pairs stored in the indicated <code>file</code>. The names are the
     * string constants that are defined in this class.
     *
     * @param file The file where the information about this instance is to be saved.
     * @param regenId The regeneration request id associated with this file family.
     * @param regenRequestTime The time when the regeneration of this object was
     * requested, in milliseconds since January 1, 1970, 00:00:00 GMT.
     *
     * @throws IOException if the information could not be saved.
     */
    public void saveToFile(File file, String regenId, Long regenRequestTime)
        throws IOException
    {
        // A null file is ignored without error.
        if (file == null) return;
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists())
        {
            // NOTE: mkdirs() will return false if another process
            // simultaneously creates the directory. So we also
            // test isDirectory() to verify that it really doesn't
            // exist.
            if (!parentDir.mkdirs() && !parentDir.isDirectory())
            {
                throw new IOException("Cannot create directory " + parentDir.getAbsolutePath());
            }
        }
        FileOutputStream fout = null;
        PropertyWriter pw = null;
        try
        {
            fout = new FileOutputStream(file);
            pw = new PropertyWriter(fout);
            pw.print(PATH_ENCODE_STR, StandardCacheAddressConfig.getPathEncodeStr(this.pathEncodingArray));
            pw.print(PRI_ADDR_STR, this.getPrimaryAddress().getAddress());
            pw.print(SEC_ADDR_STR, this.getSecondaryAddress().getAddress());
            pw.print(TMP_FILE_PREFIX_STR, this.getTmpFilePrefix());
            // getVersion() may read the parameter file if the version is not yet known.
            pw.print(VERSION_STR, this.getVersion());
            // The regeneration fields are written only when given; on restore a missing key leaves
            // them null.
            if (regenId != null) pw.print(REGEN_REQUEST_ID_STR, regenId);
            if (regenRequestTime != null) pw.print(REGEN_REQUEST_TIME_STR, regenRequestTime);
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
                // Once the writer exists the stream is closed only through it; fout is closed
                // directly only when the writer was never created.
                fout = null;
            }
            if (fout != null)
            {
                fout.close();
            }
        }
    }

    /**
     * Restore a <code>FileFamily</code> instance from the <code>File</code>
     * where the instance was saved using the <code>saveToFile</code> method.
     *
     * @param cacheRoot The location where the cache files are stored.
     * @param file The file where the saved information about the file family
     * was saved to.
     * @return The recovered <code>FileFamily</code> object, or <code>null</code>
     * if <code>file</code> is <code>null</code> or it does not exist.
     *
     * @throws ParseException if the file content contains a syntax error.
     * @throws IOException if the file could not be read.
     */
    public static FileFamily restoreFromFile(File cacheRoot, File file)
        throws ParseException, IOException
    {
        // Returns null when the file is null or absent; read and parse errors propagate to the
        // caller.
        if (file != null && file.exists())
        {
            FileFamilyReaderHandler handler = new FileFamilyReaderHandler(file);
            PropertyReader.readProperties(handler, file);
            return handler.getFileFamily(cacheRoot);
        }
        return null;
    }

    /**
     * Collects the saved name/value pairs and builds a <code>FileFamily</code> from them.
     */
    private static class FileFamilyReaderHandler extends PropertyReaderHandler
    {
        private CacheAddress priAddr;
        private CacheAddress secAddr;
        private String tmpFilePrefix;
        private int[] pathEncodingArray;
        private String regenRequestId;
        private Long regenRequestTime;
        private String version;

        public FileFamilyReaderHandler(Object target)
        {
            super(target);
        }

        public void handleNameValPair(String name, Object val)
            throws ParseException
        {
            if (PATH_ENCODE_STR.equals(name))
            {
                pathEncodingArray = StandardCacheAddressConfig.readPathEncodeStr((String) val);
            }
            else if (PRI_ADDR_STR.equals(name))
            {
                priAddr = StandardCacheAddress.fromAddress((String) val);
            }
            else if (SEC_ADDR_STR.equals(name))
            {
                secAddr = StandardCacheAddress.fromAddress((String) val);
            }
            else if (TMP_FILE_PREFIX_STR.equals(name))
            {
                tmpFilePrefix = (String) val;
            }
            else if (REGEN_REQUEST_ID_STR.equals(name))
            {
                regenRequestId = (String) val;
            }
            else if (REGEN_REQUEST_TIME_STR.equals(name))
            {
                if (val != null)
                {
                    try
                    {
                        // A value that is not a number is logged and the time stays null instead
                        // of failing the restore.
                        this.regenRequestTime = new Long(val.toString());
                    }
                    catch (NumberFormatException e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            else if (VERSION_STR.equals(name))
            {
                if (val != null)
                {
                    version = val.toString();
                }
            }
            else
            {
                // this is bad.
                log.error("unknown name: " + name);
            }
        }

        public FileFamily getFileFamily(File cacheRoot)
        {
            // A missing secAddr falls back to priAddr in the constructor, a missing priAddr makes
            // the constructor throw NullPointerException, and a missing path encoding entry leaves
            // the array null.
            FileFamily ff = new FileFamily(cacheRoot, this.pathEncodingArray, this.priAddr, this.secAddr,
                this.tmpFilePrefix);
            ff.setRegenRequestId(this.regenRequestId);
            ff.setRegenRequestTime(this.regenRequestTime);
            ff.setVersion(this.version);
            return ff;
        }
    }
}
