package com.garderen.hpd.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addressList", propOrder = { "address" })
public class AddressList extends Dao implements Serializable {

	// Elements are unmarshalled as AddressDao, so printing the list uses its host:port form.
	@XmlElement(required = true, type = AddressDao.class)
    protected List<Address> address;

    /**
     * Gets the value of the address property.
     * 
     * <p>
     * The returned list is the live list, so there is not a <CODE>set</CODE> method for the address property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAddress().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Address }
     * 
     * 
     */
    public List<Address> getAddress() {
        // Created on first use so callers can add without a null check. After unmarshalling with
        // no address elements the field stays null until then.
        if (address == null) {
            address = new ArrayList<Address>();
        }
        return this.address;
    }

    /**
     * Gets the value of the address property.
     * 
     * @return
     *          true if address not empty
     */
    public boolean isSetAddress() {
        // An empty list counts as unset, the same as null.
        return ((this.address != null)&&(!this.address.isEmpty()));
    }

    /**
     * Unsets the value of the address property.
     * 
     */
    public void unsetAddress() {
        this.address = null;
    }

}
