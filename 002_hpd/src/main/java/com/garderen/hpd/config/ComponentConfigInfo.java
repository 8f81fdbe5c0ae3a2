/*
 * Keeps a component's name in its DAO as the DAO id and wires that name into the configuration
 * framework. getMetadata declares a "name" attribute, reconfigure copies it back from a
 * ConfigMBean, and init requires it to be set. Subclasses narrow getDao to their own DAO type and
 * call super first in both getMetadata and reconfigure before adding their own attributes. The
 * static explode helpers log and then throw HPDConfigException, which is unchecked because neither
 * helper declares it.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import org.apache.log4j.Logger;

/**
 * ComponentConfigInfo is the base implementation of the Component interface.
 * It configures a general component that is known to the Config framework
 */

public abstract class ComponentConfigInfo extends AbstractConfigurable implements Component {

    private static final Logger log = Logger.getLogger(ComponentConfigInfo.class);

    public ComponentConfigInfo() {}

    public ComponentConfigInfo(String name) {
	this.setName(name);
    }

    /**
     * Name property
     */

    public String getName() {
        // The name has no field of its own; it is read from and written to the DAO id, so a
        // different DAO means a different name.
        return getDao().getId();
    }

    public void setName(String name) {
        getDao().setId(name);
    }

    public String getQuotedName() {
        return quotedString(getName());
    }

    public String quotedString(String string) {
        // The buffer is sized for the text plus two quotes, so "cache1" becomes "'cache1'". A null
        // argument fails at length().
        StringBuffer sb = new StringBuffer(string.length() + 2);
        return sb.append('\'').append(string).append('\'').toString();
    }
    
    public static final String NAME = "name";

    /**
     * Component lifecycle -- initialize
     */

    public void init() {
        // Checks the name through Util.notNull under the label "name".
        Util.notNull(NAME, getName());
    }

    /**
     * Logging and fatal error handling
     */

    public static void explode(String error) {
        log.error(error);
        throw new HPDConfigException(error);
    }

    public static void explode(Throwable e) {
        log.error(e.getMessage());
        throw new HPDConfigException(e);
    }

    /**
     * Configurable interface
     */

    @Override
    public Metadata getMetadata() {
        Metadata metadata = super.getMetadata();
        metadata.addAttribute(NAME, String.class.getName(), false, true);
        return metadata;
    }

    @Override
    public void reconfigure(ConfigMBean config) throws HPDException {
        super.reconfigure(config);
        // The name changes only when the key is present; a missing key keeps the current name.
        if (config.has(NAME))
            setName(config.getString(NAME));
    }

    @Override
    public com.garderen.hpd.dao.Component getDao() {
        return (com.garderen.hpd.dao.Component)super.getDao();
    }

}
