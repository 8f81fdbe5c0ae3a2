package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for a list of cookie elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cookieList", propOrder = { "cookie" })
public class CookieList extends Dao implements Serializable
{

    // type = CookieDao.class makes JAXB create CookieDao instances on unmarshal, so list items
    // print by name.
    @XmlElement(required = true, type = CookieDao.class)
    protected List<Cookie> cookie;

    /**
     * Gets the value of the cookie property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the cookie property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCookie().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Cookie }
     * 
     * 
     */
    public List<Cookie> getCookie() {
        // Created on first access and never returns null. The returned list is live.
        if (cookie == null) {
            cookie = new ArrayList<Cookie>();
        }
        return this.cookie;
    }

    public boolean isSetCookie() {
        // An empty list counts as unset.
        return ((this.cookie!= null)&&(!this.cookie.isEmpty()));
    }

    public void unsetCookie() {
        this.cookie = null;
    }




}
