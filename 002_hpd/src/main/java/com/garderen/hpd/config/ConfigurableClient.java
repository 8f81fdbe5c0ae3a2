/*
 * Callback contract for code that follows a Configurable: subscribe and unsubscribe, plus
 * preConfiguration and postConfiguration hooks that receive the entry.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;

public interface ConfigurableClient {

    void subscribe(Configurable config) throws HPDException;
    void unsubscribe(Configurable config) throws HPDException;


    /**
     * Lifecycle methods
     */

    public void preConfiguration(Configurable config);
    public void postConfiguration(Configurable config);

}
