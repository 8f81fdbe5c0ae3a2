/*
 * Renders a cache as its name, then @ and the address list, e.g. edge@[web1:8080/shop,
 * web2:8080/shop]; an unset part is left out.
 */
package com.garderen.hpd.dao;

public class ExternalCacheDao  extends ExternalCache {

	public String toString() {
		StringBuilder cacheAddrList = new StringBuilder();
		if(this.isSetName()) 
				cacheAddrList.append(this.getName());
		if(this.isSetAddress()) 
				cacheAddrList.append("@").append(this.getAddress().toString());
		return cacheAddrList.toString();
	}
}
