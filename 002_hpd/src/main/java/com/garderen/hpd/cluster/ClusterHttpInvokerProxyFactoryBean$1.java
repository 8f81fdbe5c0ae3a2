/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.garderen.hpd.cluster;

class ClusterHttpInvokerProxyFactoryBean$1 {}
