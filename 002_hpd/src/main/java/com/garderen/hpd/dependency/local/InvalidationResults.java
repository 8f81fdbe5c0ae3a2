/*
 * Single-method interface that yields invalidation results as successive dependency sets through
 * getNext.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.dependency.StoreException;

public interface InvalidationResults {
    public DependencySet<DependencyName> getNext() throws StoreException;
}
