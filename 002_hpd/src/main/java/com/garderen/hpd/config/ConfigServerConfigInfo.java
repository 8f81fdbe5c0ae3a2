/*
 * Models the configuration server as a component. Its name is pinned to "configServer", its status
 * is a field that starts at UNKNOWN, and its version comes from VersionInfo. Its web-app context
 * and six service patterns are stored in a ConfigServerDao. getMetadata adds these nine properties
 * to the inherited name. reconfigure copies back only the seven DAO-backed strings, so version and
 * status cannot be set through it. Default values and placeholders for the JMX service pattern are
 * declared as constants.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.ConfigServerDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.jmx.Jmx;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.VersionInfo;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * ConfigServerConfigInfo
 * models information about the configuration server
 */

public class ConfigServerConfigInfo extends ComponentConfigInfo {

    private static final Logger log = Logger.getLogger(ConfigServerConfigInfo.class);

    /**
     * singleton name
     */

    public static final String CONFIG_SERVER_NAME = "configServer";

    /**
     * default configuration service pattern properties
     */

    public static final String HOST_VARIABLE = "${host}";
    public static final String DEFAULT_HOST = "localhost";
    public static final String PORT_VARIABLE = "${port}";
    public static final int DEFAULT_PORT = 8080;
    public static final String WEBAPPCONTEXT_VARIABLE = "${webAppContext}";
    public static final String DEFAULT_WEBAPPCONTEXT = "vgnhpdadmin";
    public static final String DEFAULT_JMX_SERVICE_PATTERN =
	  "service:jmx:hessian://" + HOST_VARIABLE + ":" + PORT_VARIABLE
		+ "/" + WEBAPPCONTEXT_VARIABLE + "/hessian";

    /**
     * Held only in this object, not in the DAO; ConfigServer moves it through STANDBY, RUNNING and
     * STOPPED.
     */
    private Jmx.Status status = Jmx.Status.UNKNOWN;

    public Jmx.Status getStatus() {
	return status;
    }

    public void setStatus(Jmx.Status status) {
	this.status = status;
    }

    public ConfigServerConfigInfo() {}

    /**
     * Name Property
     * (the configserver name is fixed and valued at the constant CONFIG_SERVER_NAME)
     */

    @Override
    public void setName(String name) {
        // The argument is never stored, so the DAO id stays as it was, and a different name only
        // logs a warning. The inherited reconfigure calls this whenever the name key is present.
        if (!CONFIG_SERVER_NAME.equals(name)) {
            log.warn(CONFIG_SERVER_NAME + " overrides name " + name);
        }
    }

    @Override
    public String getName() {
        // Returns the constant regardless of the DAO id, so it always matches the name
        // ConfigServer.setStatus looks up.
        return CONFIG_SERVER_NAME;
    }

    /**
     * properties
     */

    public static final String VERSION = "version";
    public String getVersion() {
	try {
	    return VersionInfo.getVersionInfo().getVersion();
	} catch (IOException e) {
	    log.error(e.getMessage(), e);
	    // When the version info cannot be read, the error is logged and the fixed string "default"
	    // is returned.
	    return "default";
	}
    }

    public static final String STATUS = "status";

    public static final String WEB_APP_CONTEXT = "webAppContext";
    public String getWebAppContext() {
	// Like the pattern accessors below, reads and writes go straight to the DAO, and nothing is
	// cached here.
	return getDao().getWebAppContext();
    }
    public void setWebAppContext(String webAppContext) {
	getDao().setWebAppContext(webAppContext);
    }

    public static final String JMX_SERVICE_PATTERN = "jmxServicePattern";
    public String getJmxServicePattern() {
        return getDao().getJmxServicePattern();
    }
    public void setJmxServicePattern(String pattern) {
        getDao().setJmxServicePattern(pattern);
    }

    public static final String PAGE_GENERATOR_SERVICE_PATTERN = "pageGeneratorServicePattern";
    public String getPageGeneratorServicePattern() {
	return getDao().getPageGeneratorServicePattern();
    }
    public void setPageGeneratorServicePattern(String pattern) {
	getDao().setPageGeneratorServicePattern(pattern);
    }

    public static final String CACHE_MANAGER_SERVICE_PATTERN = "cacheManagerServicePattern";
    public String getCacheManagerServicePattern() {
	return getDao().getCacheManagerServicePattern();
    }
    public void setCacheManagerServicePattern(String pattern) {
	getDao().setCacheManagerServicePattern(pattern);
    }

    public static final String DEPENDENCY_MANAGER_SERVICE_PATTERN = "dependencyManagerServicePattern";
    public String getDependencyManagerServicePattern() {
	return getDao().getDependencyManagerServicePattern();
    }
    public void setDependencyManagerServicePattern(String pattern) {
	getDao().setDependencyManagerServicePattern(pattern);
    }

    public static final String WEB_SERVER_ADMIN_SERVICE_PATTERN = "webServerAdminServicePattern";
    public String getWebServerAdminServicePattern() {
    return getDao().getWebServerAdminServicePattern();
    }
    public void setWebServerAdminServicePattern(String pattern) {
	getDao().setWebServerAdminServicePattern(pattern);
    }

    public static final String EXTERNAL_CACHE_SERVICE_PATTERN = "externalCacheServicePattern";
    public String getExternalCacheServicePattern() {
        return getDao().getExternalCacheServicePattern();
    }
    public void setExternalCacheServicePattern(String pattern) {
        getDao().setExternalCacheServicePattern(pattern);
    }

    /**
     * Configurable interface
     */

    @Override
    public Metadata getMetadata() {
        Metadata metadata = super.getMetadata();
        //Properties
        metadata.addAttribute(VERSION, String.class.getName(), false, false);
        // Status is declared with the Jmx.Status class name rather than String.
        metadata.addAttribute(STATUS, Jmx.Status.class.getName(), false, false);
        metadata.addAttribute(WEB_APP_CONTEXT, String.class.getName(), false, true);
        metadata.addAttribute(JMX_SERVICE_PATTERN, String.class.getName(), false, true);
        metadata.addAttribute(PAGE_GENERATOR_SERVICE_PATTERN, String.class.getName(), false, true);
        metadata.addAttribute(CACHE_MANAGER_SERVICE_PATTERN, String.class.getName(), false, true);
        metadata.addAttribute(DEPENDENCY_MANAGER_SERVICE_PATTERN, String.class.getName(), false, true);
        metadata.addAttribute(WEB_SERVER_ADMIN_SERVICE_PATTERN, String.class.getName(), false, true);
        metadata.addAttribute(EXTERNAL_CACHE_SERVICE_PATTERN, String.class.getName(), false, true);
        return metadata;
    }

    @Override
    public void reconfigure(ConfigMBean config) throws HPDException {
        // super runs first, so a name key only triggers the warning in setName. Each key after it
        // is copied only when has() reports it, and missing keys leave their values unchanged.
        super.reconfigure(config);
        if (config.has(WEB_APP_CONTEXT))
	  setWebAppContext(config.getString(WEB_APP_CONTEXT));
        if (config.has(JMX_SERVICE_PATTERN))
	  setJmxServicePattern(config.getString(JMX_SERVICE_PATTERN));
        if (config.has(PAGE_GENERATOR_SERVICE_PATTERN))
	  setPageGeneratorServicePattern(config.getString(PAGE_GENERATOR_SERVICE_PATTERN));
        if (config.has(CACHE_MANAGER_SERVICE_PATTERN))
	  setCacheManagerServicePattern(config.getString(CACHE_MANAGER_SERVICE_PATTERN));
        if (config.has(DEPENDENCY_MANAGER_SERVICE_PATTERN))
	  setDependencyManagerServicePattern(config.getString(DEPENDENCY_MANAGER_SERVICE_PATTERN));
        if (config.has(WEB_SERVER_ADMIN_SERVICE_PATTERN))
	  setWebServerAdminServicePattern(config.getString(WEB_SERVER_ADMIN_SERVICE_PATTERN));
        if (config.has(EXTERNAL_CACHE_SERVICE_PATTERN))
	  setExternalCacheServicePattern(config.getString(EXTERNAL_CACHE_SERVICE_PATTERN));
    }

    /**
     * Dao
     */

    @Override
    protected Dao newDao() {
	// The getDao cast below needs a ConfigServerDao, which this factory method supplies. The
	// covariant override also requires ConfigServerDao to be a dao.Component.
	return new ObjectFactory().createConfigServer();
    }

    @Override
    public ConfigServerDao getDao() {
	return (ConfigServerDao)super.getDao();
    }

}
