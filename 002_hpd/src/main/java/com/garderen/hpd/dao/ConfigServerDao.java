/*
 * Subclasses ConfigServer without overriding or adding any member.
 */
package com.garderen.hpd.dao;

public class ConfigServerDao extends ConfigServer {

}
