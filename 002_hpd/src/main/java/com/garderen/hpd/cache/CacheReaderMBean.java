package com.garderen.hpd.cache;

/**
 * The MBean interface of the CacheReader MBean. This interface is used by
 * external software to access the CacheReader MBeans quality of services,
 * configuration settings and statistics at runtime. The CacheReader MBean name
 * can be retrieved from the management utility class ReaderUtils (looking up
 * the mbean by type and subtype:
 * ReaderUtils.getMBeanObjectName(reader.getStethoscope(),
 * "CacheReader",reader.getHPDCache().getID())
 * 
 */
public interface CacheReaderMBean extends CacheReaderStats
{
	public boolean isEnabled();
	
	public void setEnabled(boolean enable);
	
	/**
	 * Value in milliseconds; below 1 switches revalidation off.
	 */
	public int getRevalidationInterval();
	
	public void setRevalidationInterval(int interval);
	
	/**
	 * Not named as a getter, so a standard MBean exposes it as an operation rather than an
	 * attribute.
	 */
	public boolean canTouchParams();
}
