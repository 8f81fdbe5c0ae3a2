/*
 * Concrete subclass of CacheManager that adds no fields or behaviour.
 */
package com.garderen.hpd.dao;

public class CacheManagerDao extends CacheManager
{

}
