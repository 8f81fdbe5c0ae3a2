package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dependencyManager", propOrder = { "externalCaches" })
public class DependencyManager extends Component implements Serializable
{

    // The field is typed as the Dao subclass, so unmarshalled lists are always
    // ExternalCacheListDao.
    @XmlElement(type = ExternalCacheListDao.class)
    protected ExternalCacheListDao externalCaches;
    @XmlAttribute
    protected String gcInterval;
    @XmlAttribute
    protected String invalidationSeqRevalidationInterval;
    @XmlAttribute
    protected String maxDependencies;
    @XmlAttribute
    protected String maxPages;

    /**
     * Gets the value of the externalCaches property.
     * 
     */
    public ExternalCacheList getExternalCaches() {
        return externalCaches;
    }

    /**
     * Sets the value of the externalCaches property.
     * 
     */
    public void setExternalCaches(ExternalCacheList value) {
        // The cast means any ExternalCacheList that is not an ExternalCacheListDao throws
        // ClassCastException. Null passes through the cast.
        this.externalCaches = ((ExternalCacheListDao) value);
    }

    public boolean isSetExternalCaches() {
        return (this.externalCaches!= null);
    }

    /**
     * Gets the value of the gcInterval property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGcInterval() {
        // Returns "5min" when the attribute is absent. As with the other time and size values, it
        // stays as a suffixed string.
        if (gcInterval == null) {
            return  "5min";
        } else {
            return gcInterval;
        }
    }

    /**
     * Sets the value of the gcInterval property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGcInterval(String value) {
        this.gcInterval = value;
    }

    public boolean isSetGcInterval() {
        return (this.gcInterval!= null);
    }

    /**
     * Gets the value of the invalidationSeqRevalidationInterval property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInvalidationSeqRevalidationInterval() {
        if (invalidationSeqRevalidationInterval == null) {
            // Returns "500ms" when the attribute is absent.
            return  "500ms";
        } else {
            return invalidationSeqRevalidationInterval;
        }
    }

    /**
     * Sets the value of the invalidationSeqRevalidationInterval property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInvalidationSeqRevalidationInterval(String value) {
        this.invalidationSeqRevalidationInterval = value;
    }

    public boolean isSetInvalidationSeqRevalidationInterval() {
        return (this.invalidationSeqRevalidationInterval!= null);
    }

    /**
     * Gets the value of the maxDependencies property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxDependencies() {
        if (maxDependencies == null) {
            // Returns "1G" when the attribute is absent.
            return  "1G";
        } else {
            return maxDependencies;
        }
    }

    /**
     * Sets the value of the maxDependencies property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxDependencies(String value) {
        this.maxDependencies = value;
    }

    public boolean isSetMaxDependencies() {
        return (this.maxDependencies!= null);
    }

    /**
     * Gets the value of the maxPages property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxPages() {
        if (maxPages == null) {
            // The default uses a lowercase "50k" and is returned exactly as written.
            return  "50k";
        } else {
            return maxPages;
        }
    }

    /**
     * Sets the value of the maxPages property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxPages(String value) {
        this.maxPages = value;
    }

    public boolean isSetMaxPages() {
        return (this.maxPages!= null);
    }

}
