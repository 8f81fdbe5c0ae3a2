/*
 * Root hpd element of the configuration: one ordered list holding the top-level component elements
 * in document order.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "daos"
})
@XmlRootElement(name = "hpd")
public class Hpd
    extends Dao
    implements Serializable
{

    // Each of the seven named elements arrives as a JAXBElement matching an XmlElementDecl in
    // ObjectFactory; call getValue to reach the component. Other elements are kept through the lax
    // any-element rule, as a bound object when the context knows the element, otherwise as a DOM
    // Element.
    @XmlElementRefs({
        @XmlElementRef(name = "cacheReader", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "cacheManager", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "host", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "cache", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "configServer", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "dependencyManager", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class),
        @XmlElementRef(name = "pageGenerator", namespace = "http://www.garderen.com/schema/hpd-config", type = JAXBElement.class)
    })
    @XmlAnyElement(lax = true)
    protected List<Object> daos;

    // Creates the list on first call, so it never returns null.
    public List<Object> getDaos() {
        if (daos == null) {
            daos = new ArrayList<Object>();
        }
        return this.daos;
    }

    public boolean isSetDaos() {
        return ((this.daos!= null)&&(!this.daos.isEmpty()));
    }

    public void unsetDaos() {
        this.daos = null;
    }

}
