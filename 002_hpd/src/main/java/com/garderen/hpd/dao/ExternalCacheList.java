/*
 * Binds a list of external cache elements, each created by JAXB as an ExternalCacheDao so the list
 * prints in that class's name@addresses form; ExternalCacheListDao adds the text form of the whole
 * list.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalCacheList", propOrder = {
    "externalCache"
})
public class ExternalCacheList
    extends Dao
    implements Serializable
{

    @XmlElement(required = true, type = ExternalCacheDao.class)
    protected List<ExternalCache> externalCache;

    // Creates the list on first call, so callers may add to the result without a null check.
    public List<ExternalCache> getExternalCache() {
        if (externalCache == null) {
            externalCache = new ArrayList<ExternalCache>();
        }
        return this.externalCache;
    }

    // An empty list counts as unset, which ExternalCacheListDao relies on to return null.
    public boolean isSetExternalCache() {
        return ((this.externalCache!= null)&&(!this.externalCache.isEmpty()));
    }

    public void unsetExternalCache() {
        this.externalCache = null;
    }

}
