/*
 * Holds one named external cache as bound XML: a name attribute and a required, ordered list of
 * address elements. JAXB reads and writes the fields directly, and ExternalCacheDao builds its
 * text form from the same accessors.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalCache", propOrder = {
    "address"
})
public class ExternalCache
    extends Dao
    implements Serializable
{

    // The type setting makes JAXB create an ExternalCacheAddressDao for each address element, so
    // printing the list uses that subclass's host:port/context form.
    @XmlElement(required = true, type = ExternalCacheAddressDao.class)
    protected List<ExternalCacheAddress> address;
    @XmlAttribute
    protected String name;

    // Creates the list on first call, so it never returns null; the list returned is the live
    // field, and changes to it change this object.
    public List<ExternalCacheAddress> getAddress() {
        if (address == null) {
            address = new ArrayList<ExternalCacheAddress>();
        }
        return this.address;
    }

    // An empty list counts the same as no list, so ExternalCacheDao then leaves out the @ part.
    public boolean isSetAddress() {
        return ((this.address!= null)&&(!this.address.isEmpty()));
    }

    public void unsetAddress() {
        this.address = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isSetName() {
        return (this.name!= null);
    }

}
