package com.garderen.hpd.cache.writer.local;

/**
 * The MBean interface of the local cache writer implementation.
 */
public interface CacheWriterImplMBean extends CacheWriterMBean
{
}
