package com.garderen.hpd.cache;

import java.io.File;
import java.io.Serializable;

/**
 * Defines the functionality required to manage a cache address.
 */

public interface CacheAddress extends Serializable {

    /**
     * Redeclared so implementations override both together, keeping equal addresses at equal hash
     * codes.
     */
    int hashCode();

    boolean equals(Object obj);

    String getAddress();

    File getDirectory(File baseDirectory, int[] pathIndexes);

}
