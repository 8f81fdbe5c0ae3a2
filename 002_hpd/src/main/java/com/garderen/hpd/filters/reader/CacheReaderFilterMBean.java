/*
 * Adds no members of its own; it reuses CacheReaderMBean's operations under the name JMX's
 * standard-MBean convention expects for CacheReaderFilter.
 */
package com.garderen.hpd.filters.reader;

import com.garderen.hpd.cache.CacheReaderMBean;

public interface CacheReaderFilterMBean extends CacheReaderMBean {
}
