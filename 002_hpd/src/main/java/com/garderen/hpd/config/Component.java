package com.garderen.hpd.config;

/**
 * The roles a Component plays in the architecture of the webapp
 */

public interface Component {
    /**
     * Implementations report an invalid or incomplete setup by throwing HPDConfigException.
     */
    public void init() throws HPDConfigException;
}
