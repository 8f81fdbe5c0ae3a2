/*
 * Prints the cache list, or null instead of an empty list's text when nothing is set.
 */
package com.garderen.hpd.dao;

public class ExternalCacheListDao  extends ExternalCacheList {

	public String toString() {
		if(!this.isSetExternalCache()) return null;
		return this.getExternalCache().toString();
	}
}
