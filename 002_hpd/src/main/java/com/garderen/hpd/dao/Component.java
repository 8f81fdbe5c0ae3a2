/*
 * Binds a component's id as an XML attribute; field access makes JAXB fill the field directly, and
 * @XmlID makes its value the key that ID references resolve to.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every component definition; other components refer to one by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "component")
public abstract class Component
    extends Dao
    implements Serializable
{

    @XmlAttribute
    @XmlID
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    /**
     * False while the id attribute was absent from the XML.
     */
    public boolean isSetId() {
        return (this.id!= null);
    }

}
