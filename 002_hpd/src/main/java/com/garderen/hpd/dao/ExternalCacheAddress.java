/*
 * Adds a required webAppContext attribute to the address fields inherited from AddressDao;
 * ExternalCacheAddressDao appends it after host and port in its text form.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "externalCacheAddress")
public class ExternalCacheAddress
    extends AddressDao
    implements Serializable
{

    @XmlAttribute(required = true)
    protected String webAppContext;

    public String getWebAppContext() {
        return webAppContext;
    }

    public void setWebAppContext(String value) {
        this.webAppContext = value;
    }

    /**
     * False until a value is set or unmarshalled; JAXB writes the field directly.
     */
    public boolean isSetWebAppContext() {
        return (this.webAppContext!= null);
    }

}
