package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the cacheReader type. With FIELD access JAXB reads the fields, not the getters,
 * so the defaults the getters return are never written out: an absent attribute stays null and is
 * marshalled as absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cacheReader", propOrder = { "cacheMap" })
public class CacheReader extends HostedComponent implements Serializable {

    // The only child element and the only entry in propOrder; every other property is an XML
    // attribute.
    protected CacheReader.CacheMap cacheMap;
    @XmlAttribute
    protected String browserWhitelist;
    // As an IDREF the XML holds the ID of another object in the same document, which JAXB resolves
    // to that object on unmarshal. It is typed Object, so any ID-bearing type can be referenced.
    @XmlAttribute
    @XmlIDREF
    protected Object cache;
    @XmlAttribute
    protected String cacheRoot;
    @XmlAttribute
    protected Integer concurrencyLevel;
    @XmlAttribute
    protected String logDir;
    @XmlAttribute
    protected LogLevel logLevel;
    // The size and time properties below are plain strings with unit suffixes such as "1M" or
    // "10sec". This class does no parsing or range check on them.
    @XmlAttribute
    protected String maxBytes;
    @XmlAttribute
    protected String maxEntries;
    @XmlAttribute
    protected String maxLogFileSize;
    @XmlAttribute
    protected Integer maxWorkerThreads;
    @XmlAttribute
    protected Integer missableHeartbeats;
    @XmlAttribute
    protected String monitorUri;
    @XmlAttribute
    protected String responseSizeThreshold;
    @XmlAttribute
    protected String revalidationInterval;
    @XmlAttribute
    protected String robotBlacklist;
    @XmlAttribute
    protected Boolean secure;
    @XmlAttribute
    protected String sharedMemDir;
    @XmlAttribute
    protected String statTimeout;
    // The only required attribute. CacheReaderDao checks it before handing out type-specific
    // properties, so a null type makes all of those getters throw.
    @XmlAttribute(required = true)
    protected ProxyType type;

    /**
     * Gets the value of the cacheMap property.
     * 
     */
    public CacheReader.CacheMap getCacheMap() {
        return cacheMap;
    }

    /**
     * Sets the value of the cacheMap property.
     * 
     */
    public void setCacheMap(CacheReader.CacheMap value) {
        this.cacheMap = value;
    }

    // Each isSet method reports whether the value was given explicitly. It does not tell whether
    // the getter would return something non-null.
    public boolean isSetCacheMap() {
        return (this.cacheMap!= null);
    }

    /**
     * Gets the value of the browserWhitelist property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBrowserWhitelist() {
        return browserWhitelist;
    }

    /**
     * Sets the value of the browserWhitelist property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBrowserWhitelist(String value) {
        this.browserWhitelist = value;
    }

    public boolean isSetBrowserWhitelist() {
        return (this.browserWhitelist!= null);
    }

    /**
     * Gets the value of the cache property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getCache() {
        return cache;
    }

    /**
     * Sets the value of the cache property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setCache(Object value) {
        this.cache = value;
    }

    public boolean isSetCache() {
        return (this.cache!= null);
    }

    /**
     * Gets the value of the cacheRoot property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCacheRoot() {
        return cacheRoot;
    }

    /**
     * Sets the value of the cacheRoot property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCacheRoot(String value) {
        this.cacheRoot = value;
    }

    public boolean isSetCacheRoot() {
        return (this.cacheRoot!= null);
    }

    /**
     * Gets the value of the concurrencyLevel property.
     * 
     * @return
     *     possible object is
     *     {@link int }
     *     
     */
    public int getConcurrencyLevel() {
        // An absent attribute reads as 512. Use isSetConcurrencyLevel to tell an explicit 512 from
        // the default.
        if (concurrencyLevel == null) {
            return  512;
        } else {
            return concurrencyLevel;
        }
    }

    /**
     * Sets the value of the concurrencyLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link int }
     *     
     */
    public void setConcurrencyLevel(int value) {
        // The setter takes a primitive int, so the field only goes back to null through
        // unsetConcurrencyLevel.
        this.concurrencyLevel = value;
    }

    public boolean isSetConcurrencyLevel() {
        return (this.concurrencyLevel!= null);
    }

    public void unsetConcurrencyLevel() {
        this.concurrencyLevel = null;
    }

    /**
     * Gets the value of the logDir property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLogDir() {
        return logDir;
    }

    /**
     * Sets the value of the logDir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLogDir(String value) {
        this.logDir = value;
    }

    public boolean isSetLogDir() {
        return (this.logDir!= null);
    }

    /**
     * Gets the value of the logLevel property.
     * 
     * @return
     *     possible object is
     *     {@link LogLevel }
     *     
     */
    public LogLevel getLogLevel() {
        // An absent attribute reads as INFO. The stored field stays null.
        if (logLevel == null) {
            return  LogLevel.INFO;
        } else {
            return logLevel;
        }
    }

    /**
     * Sets the value of the logLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link LogLevel }
     *     
     */
    public void setLogLevel(LogLevel value) {
        this.logLevel = value;
    }

    public boolean isSetLogLevel() {
        return (this.logLevel!= null);
    }

    /**
     * Gets the value of the maxBytes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxBytes() {
        // Returns the literal "1M" when the attribute is absent. Callers get the suffixed text,
        // not a number.
        if (maxBytes == null) {
            return  "1M";
        } else {
            return maxBytes;
        }
    }

    /**
     * Sets the value of the maxBytes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxBytes(String value) {
        this.maxBytes = value;
    }

    public boolean isSetMaxBytes() {
        return (this.maxBytes!= null);
    }

    /**
     * Gets the value of the maxEntries property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxEntries() {
        // Returns "50K" when the attribute is absent. This is the same text as the
        // responseSizeThreshold default, but the two properties are stored and set independently.
        if (maxEntries == null) {
            return  "50K";
        } else {
            return maxEntries;
        }
    }

    /**
     * Sets the value of the maxEntries property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxEntries(String value) {
        this.maxEntries = value;
    }

    public boolean isSetMaxEntries() {
        return (this.maxEntries!= null);
    }

    /**
     * Gets the value of the maxLogFileSize property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxLogFileSize() {
        // Returns "10M" when the attribute is absent.
        if (maxLogFileSize == null) {
            return  "10M";
        } else {
            return maxLogFileSize;
        }
    }

    /**
     * Sets the value of the maxLogFileSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxLogFileSize(String value) {
        this.maxLogFileSize = value;
    }

    public boolean isSetMaxLogFileSize() {
        return (this.maxLogFileSize!= null);
    }

    /**
     * Gets the value of the maxWorkerThreads property.
     * 
     * @return
     *     possible object is
     *     {@link int }
     *     
     */
    public int getMaxWorkerThreads() {
        // An absent attribute reads as 32. unsetMaxWorkerThreads restores this default.
        if (maxWorkerThreads == null) {
            return  32;
        } else {
            return maxWorkerThreads;
        }
    }

    /**
     * Sets the value of the maxWorkerThreads property.
     * 
     * @param value
     *     allowed object is
     *     {@link int }
     *     
     */
    public void setMaxWorkerThreads(int value) {
        this.maxWorkerThreads = value;
    }

    public boolean isSetMaxWorkerThreads() {
        return (this.maxWorkerThreads!= null);
    }

    public void unsetMaxWorkerThreads() {
        this.maxWorkerThreads = null;
    }

    /**
     * Gets the value of the missableHeartbeats property.
     * 
     * @return
     *     possible object is
     *     {@link int }
     *     
     */
    public int getMissableHeartbeats() {
        // An absent attribute reads as 1. unsetMissableHeartbeats restores this default.
        if (missableHeartbeats == null) {
            return  1;
        } else {
            return missableHeartbeats;
        }
    }

    /**
     * Sets the value of the missableHeartbeats property.
     * 
     * @param value
     *     allowed object is
     *     {@link int }
     *     
     */
    public void setMissableHeartbeats(int value) {
        this.missableHeartbeats = value;
    }

    public boolean isSetMissableHeartbeats() {
        return (this.missableHeartbeats!= null);
    }

    public void unsetMissableHeartbeats() {
        this.missableHeartbeats = null;
    }

    /**
     * Gets the value of the monitorUri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMonitorUri() {
        // Returns "/vgnhpd-monitor" when the attribute is absent. The value is returned as given,
        // with no check for a leading slash.
        if (monitorUri == null) {
            return  "/vgnhpd-monitor";
        } else {
            return monitorUri;
        }
    }

    /**
     * Sets the value of the monitorUri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMonitorUri(String value) {
        this.monitorUri = value;
    }

    public boolean isSetMonitorUri() {
        return (this.monitorUri!= null);
    }

    /**
     * Gets the value of the responseSizeThreshold property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseSizeThreshold() {
        if (responseSizeThreshold == null) {
            return  "50K";
        } else {
            return responseSizeThreshold;
        }
    }

    /**
     * Sets the value of the responseSizeThreshold property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseSizeThreshold(String value) {
        this.responseSizeThreshold = value;
    }

    public boolean isSetResponseSizeThreshold() {
        return (this.responseSizeThreshold!= null);
    }

    /**
     * Gets the value of the revalidationInterval property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRevalidationInterval() {
        // revalidationInterval and statTimeout both default to "10sec", but each is stored
        // separately.
        if (revalidationInterval == null) {
            return  "10sec";
        } else {
            return revalidationInterval;
        }
    }

    /**
     * Sets the value of the revalidationInterval property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRevalidationInterval(String value) {
        this.revalidationInterval = value;
    }

    public boolean isSetRevalidationInterval() {
        return (this.revalidationInterval!= null);
    }

    /**
     * Gets the value of the robotBlacklist property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRobotBlacklist() {
        return robotBlacklist;
    }

    /**
     * Sets the value of the robotBlacklist property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRobotBlacklist(String value) {
        this.robotBlacklist = value;
    }

    public boolean isSetRobotBlacklist() {
        return (this.robotBlacklist!= null);
    }

    /**
     * Gets the value of the secure property.
     * 
     */
    public boolean isSecure() {
        // An absent attribute reads as false. Only unsetSecure returns the field to null, because
        // setSecure takes a primitive.
        if (secure == null) {
            return false;
        } else {
            return secure;
        }
    }

    /**
     * Sets the value of the secure property.
     * 
     */
    public void setSecure(boolean value) {
        this.secure = value;
    }

    public boolean isSetSecure() {
        return (this.secure!= null);
    }

    public void unsetSecure() {
        this.secure = null;
    }

    /**
     * Gets the value of the sharedMemDir property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSharedMemDir() {
        return sharedMemDir;
    }

    /**
     * Sets the value of the sharedMemDir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSharedMemDir(String value) {
        this.sharedMemDir = value;
    }

    public boolean isSetSharedMemDir() {
        return (this.sharedMemDir!= null);
    }

    /**
     * Gets the value of the statTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatTimeout() {
        // Returns "10sec" when the attribute is absent.
        if (statTimeout == null) {
            return  "10sec";
        } else {
            return statTimeout;
        }
    }

    /**
     * Sets the value of the statTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatTimeout(String value) {
        this.statTimeout = value;
    }

    public boolean isSetStatTimeout() {
        return (this.statTimeout!= null);
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link ProxyType }
     *     
     */
    public ProxyType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProxyType }
     *     
     */
    public void setType(ProxyType value) {
        this.type = value;
    }

    public boolean isSetType() {
        return (this.type!= null);
    }

    // Holds the entry list bound to the cacheMap child element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "entry" })
    public static class CacheMap extends Dao implements Serializable
    {

        @XmlElement(required = true)
        protected List<CacheReader.CacheMap.Entry> entry;

        /**
         * Gets the value of the entry property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the entry property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getEntry().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link CacheReader.CacheMap.Entry }
         * 
         * 
         */
        public List<CacheReader.CacheMap.Entry> getEntry() {
            // The list is created on first access, so this never returns null. Changes to the
            // returned list go straight into this object.
            if (entry == null) {
                entry = new ArrayList<CacheReader.CacheMap.Entry>();
            }
            return this.entry;
        }

        // An empty list counts as unset, the same as a null one.
        public boolean isSetEntry() {
            return ((this.entry!= null)&&(!this.entry.isEmpty()));
        }

        public void unsetEntry() {
            // Drops the list. The next getEntry call creates a fresh empty one.
            this.entry = null;
        }


        // One cacheMap entry. Both of its attributes are required in the XML.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Entry extends Dao implements Serializable
        {

            /**
             * Another IDREF, resolved by JAXB to the referenced object on unmarshal.
             */
            @XmlAttribute(required = true)
            @XmlIDREF
            protected Object cache;
            @XmlAttribute(required = true)
            protected String jvmid;

            /**
             * Gets the value of the cache property.
             * 
             * @return
             *     possible object is
             *     {@link Object }
             *     
             */
            public Object getCache() {
                return cache;
            }

            /**
             * Sets the value of the cache property.
             * 
             * @param value
             *     allowed object is
             *     {@link Object }
             *     
             */
            public void setCache(Object value) {
                this.cache = value;
            }

            public boolean isSetCache() {
                return (this.cache!= null);
            }

            /**
             * Gets the value of the jvmid property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getJvmid() {
                return jvmid;
            }

            /**
             * Sets the value of the jvmid property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setJvmid(String value) {
                this.jvmid = value;
            }

            public boolean isSetJvmid() {
                return (this.jvmid!= null);
            }

        }

    }

}
