/*
 * Binds the required name attribute of a cookie element, which JAXB reads and writes through the
 * field itself.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for a cookie element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cookie")
public class Cookie
    extends Dao
    implements Serializable
{

    @XmlAttribute(required = true)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Reports false when an unmarshalled element had no name attribute, since the field then stays
     * null.
     */
    public boolean isSetName() {
        return (this.name!= null);
    }

}
