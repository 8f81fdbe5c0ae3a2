/*
 * Subclasses DependencyManager without overriding or adding any member.
 */
package com.garderen.hpd.dao;

public class DependencyManagerDao extends DependencyManager {

}
