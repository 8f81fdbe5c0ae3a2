package com.garderen.hpd.taglib;

import org.apache.log4j.Logger;

/**
 * Supports the use of cache address in the tag based invalidator.
 *
 */
public abstract class TagCacheAddressSupport extends TagInvalidatorSupport
{
	private static final Logger LOG = Logger.getLogger(TagCacheAddressSupport.class);

    /**
     * The cache address.
     */
    private String address;

    /**
     * Returns the cache address.
     * @return cache address.
     */
    protected String getAddress()
    {
        return address;
    }

    /**
     * Sets the cache address.
     * @param address cache address.
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

}
