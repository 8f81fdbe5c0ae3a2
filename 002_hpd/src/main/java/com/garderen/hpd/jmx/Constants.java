/*
 * Holds the domain, key names and key values that AbstractJmx joins into ObjectName strings such
 * as "com.garderen.hpd:componenttype=Cache,componentinstance=c1,resourcename=config".
 */
package com.garderen.hpd.jmx;

public class Constants {

	/**
	 * Same string as the default domain JmxFactory looks for when it finds or creates its
	 * MBeanServer.
	 */
	public static final String DEFAULT_DOMAIN_NAME = "com.garderen.hpd";
	/**
	 * key attributes
	 */
 	public static final String COMPONENT_TYPE_KEY = "componenttype";
 	public static final String COMPONENT_INSTANCE_KEY = "componentinstance";
 	public static final String RESOURCE_NAME_KEY = "resourcename";
 	/**
 	 * getObjectName appends this key last, and only when a node is given.
 	 */
 	public static final String CLUSTER_NODE_KEY = "node";
	/**
	 * values for COMPONENT_TYPE_KEY
	 */
 	public static final String COMPONENT_TYPE_CACHE = "Cache";
 	public static final String COMPONENT_TYPE_CACHE_MGR = "CacheManager";
 	public static final String COMPONENT_TYPE_DEPENDENCY_MGR = "DependencyManager";
 	public static final String COMPONENT_TYPE_CACHE_READER = "CacheReader";
 	public static final String COMPONENT_TYPE_CACHE_READER_PLUGIN = "CacheReaderPlugin";
 	public static final String COMPONENT_TYPE_CAPTURE_FILTER = "CaptureFilter";
 	/**
 	 * The connector server's name carries only this component type, with no instance or resource
 	 * key.
 	 */
 	public static final String COMPONENT_TYPE_CONNECTOR_SERVER = "JmxConnectorServer";
	/**
	 * values for RESOURCE_NAME_KEY
	 */
 	public static final String RESOURCE_NAME_CONFIG = "config";
 	public static final String RESOURCE_NAME_RUNTIME = "runtime";

}
