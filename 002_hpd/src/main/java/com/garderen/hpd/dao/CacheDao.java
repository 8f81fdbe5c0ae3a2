/*
 * Concrete subclass of Cache that adds no fields or behaviour.
 */
package com.garderen.hpd.dao;

public class CacheDao extends Cache
{

}
