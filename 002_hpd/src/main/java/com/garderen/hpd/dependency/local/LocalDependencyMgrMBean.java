package com.garderen.hpd.dependency.local;

/**
 * Management MBean interface for a non-clustered dependency manager.
 *
 */
public interface LocalDependencyMgrMBean extends DependencyMgrMBean
{
}
