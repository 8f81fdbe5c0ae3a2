/*
 * Gives an external cache address a host:port/context text form, which ExternalCacheDao shows
 * through the address list's toString.
 */
package com.garderen.hpd.dao;

import org.springframework.util.StringUtils;

public class ExternalCacheAddressDao  extends ExternalCacheAddress {

	public String toString() {
		StringBuilder webAppString = new StringBuilder();
		// The host field holds the resolved IDREF target, which must be a Host or this cast throws
		// ClassCastException.
		if(this.isSetHost()) 
				webAppString.append(((Host)this.getHost()).getHostName());
		if(this.isSetPort()) 
				webAppString.append(":").append(this.getPort());
		if(this.isSetWebAppContext()) 
				webAppString.append("/").append(this.getWebAppContext());
		// Example: host web1, port 8080, context /shop gives web1:8080//shop, collapsed here to
		// web1:8080/shop.
		return StringUtils.replace(webAppString.toString(),"//","/");
	}
}
