/*
 * Keeps cache manager proxies in an ArrayList in insertion order. Duplicates are allowed, and each
 * method hands its work straight to that list.
 */
package com.garderen.hpd.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of proxied cache managers.
 * 
 */
public final class CacheManagerSet
{
	private List<CacheManagerProxy> cacheMgrs = null;
	
	public CacheManagerSet()
	{
		cacheMgrs = new ArrayList<CacheManagerProxy>();
	}
	
	public boolean add(CacheManagerProxy cacheMgrProxy)
	{
		return cacheMgrs.add(cacheMgrProxy);
	}
	
	public boolean remove(CacheManagerProxy cacheMgrProxy)
	{
		// Removes only the first proxy equal to the argument, and returns false if none matches.
		return cacheMgrs.remove(cacheMgrProxy);
	}
	
	/**
	 * The iterator is raw and walks the backing list, so removing through it also shrinks this
	 * set.
	 */
	public Iterator iterator()
	{
		return cacheMgrs.iterator();
	}
	
	public int size()
	{
		return cacheMgrs.size();
	}
	
	public CacheManagerProxy get(int i)
	{
		return cacheMgrs.get(i);
	}
}
