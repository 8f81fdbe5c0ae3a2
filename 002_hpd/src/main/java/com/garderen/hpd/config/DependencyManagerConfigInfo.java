/*
 * Holds the configuration of the dependency manager service on top of a DependencyManagerDao that
 * newDao creates and getDao exposes. Numeric settings are stored in the DAO as strings and parsed
 * back through the editor classes on every read, so each setter and getter pair round-trips
 * through text. The same attribute-name constants key both the MBean metadata that getMetadata
 * publishes and the values that reconfigure reads back from a ConfigMBean. The component name is
 * fixed, and getHpdProperties takes its entries from the enclosing configuration rather than from
 * this object's DAO.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.DependencyManagerDao;
import com.garderen.hpd.dao.ExternalCache;
import com.garderen.hpd.dao.ExternalCacheList;
import com.garderen.hpd.dao.ExternalCacheListDao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;
import com.garderen.hpd.util.VersionInfo;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A ConfigInfo subclass that holds configuration information for the 
 * DependencyManager service.
 */
public class DependencyManagerConfigInfo extends ComponentConfigInfo {

    private static final Logger log =
         Logger.getLogger(DependencyManagerConfigInfo.class);

    /**
     * Fixed name returned by getName; setName cannot change it.
     */
    public static final String DEPENDENCY_MANAGER_NAME = "dependencyManager";
 
    // Mbean attribute names 
    public static final String VERSION =
        "version";    
    /**
     * Attribute keys shared by getMetadata and reconfigure, so renaming one changes the name under
     * which the setting is both published and read.
     */
    public static final String INVALIDATION_SEQ_REVALIDATION_INTERVAL =
        "invalidationSeqRevalidationInterval";
    public static final String EXTERNAL_CACHES =
        "externalCaches";
    public static final String MAX_PAGES =
        "maxPages";
    public static final String MAX_DEPENDENCIES =
        "maxDependencies";
    public static final String GC_INTERVAL =
        "gcInterval";

    /**
     * Default constructor.
     */
    public DependencyManagerConfigInfo() {
    }
    
    /**
     * The argument is never stored; a differing name only produces a warning, and getName keeps
     * returning the fixed name.
     */
    public void setName(String s) {
        if (!DEPENDENCY_MANAGER_NAME.equals(s)) {
            log.warn(DEPENDENCY_MANAGER_NAME + " overrides name " + s); 
        }
    }

    public String getName() {
        return DEPENDENCY_MANAGER_NAME;
    }

    /**
     * A failure to read the version is logged and reported as the literal "default" instead of
     * being thrown to the caller.
     */
    public String getVersion() {
        try {
            return VersionInfo.getVersionInfo().getVersion();
        }
        catch (IOException e) {
           log.error(e.getMessage(), e);
           return "default";
        }
    }

	/**
	 * Returns null, not an empty list, when the DAO has no external-cache list, so callers can
	 * tell an unset value from an empty one.
	 */
	public List<ExternalCache> getExternalCaches() {
		if (!getDao().isSetExternalCaches()) {
			return null;
		}
		ExternalCacheList list = getDao().getExternalCaches();
		return list.getExternalCache();
	}

	/**
	 * Copies the given caches in order into a new list object, so later additions to or removals
	 * from the caller's list do not reach the DAO; null clears the setting, while an empty list
	 * stores an empty one.
	 */
	public void setExternalCaches(List<ExternalCache> caches) {
		ExternalCacheListDao list = null;
		if (caches != null) {
			list = new ExternalCacheListDao();
			for (ExternalCache cache : caches) {
				list.getExternalCache().add(cache);
			}
		}
		getDao().setExternalCaches(list);
	}

    public int getInvalidationSeqRevalidationInterval() {
        if (!getDao().isSetInvalidationSeqRevalidationInterval()) {
            // An unset interval is passed to Util.notNull as a null value under its attribute name
            // before the stored text is parsed.
            Util.notNull(INVALIDATION_SEQ_REVALIDATION_INTERVAL, null);
        }
        return SmallTimeIntervalEditor.intValue(getDao().getInvalidationSeqRevalidationInterval());
    }

    public void setInvalidationSeqRevalidationInterval(int interval) {
        // Stored as decimal text, e.g. 30 becomes "30", which SmallTimeIntervalEditor.intValue
        // parses again on each read.
        getDao().setInvalidationSeqRevalidationInterval(Integer.toString(interval));
    }
    
    public long getMaxPages() {
        // The stored text goes through KiloMegaGigaNumberEditor.longValue, so the DAO may hold any
        // form that editor accepts; setMaxPages itself always writes plain decimal digits.
        return KiloMegaGigaNumberEditor.longValue(getDao().getMaxPages());
    }

    public void setMaxPages(long entries) {
        getDao().setMaxPages(Long.toString(entries));
    }
    
    public long getMaxDependencies() {
        return KiloMegaGigaNumberEditor.longValue(getDao().getMaxDependencies());
    }

    public void setMaxDependencies(long entries) {
        getDao().setMaxDependencies(Long.toString(entries));
    }
    
    public long getGcInterval() {
        return SmallTimeIntervalEditor.longValue(getDao().getGcInterval());
    }

    public void setGcInterval(long gcInterval) {
        getDao().setGcInterval(Long.toString(gcInterval));
    }
    
    public boolean hasHpdProperties() {
       return true;
    }
    
    /**
     * Properties rejects null values, so each of the three lookups on the shared configuration
     * must yield a non-null value, or put throws NullPointerException.
     */
    public Properties getHpdProperties() {
        Properties p = new Properties();
        p.put("jmxServicePattern",
              Util.getJmxClientServicePattern(getConfig()));
        p.put("webAppContext", getConfig().getConfigServer().getWebAppContext());
        p.put("listenAddressPairs", getConfig().getPageGenerator().getDmcAliasPairs());
        return p;
    }
    
    public Metadata getMetadata() {
        final Metadata data = super.getMetadata(); 
        // VERSION is registered with both flags false, unlike the five settings below it.
        data.addAttribute(VERSION, String.class.getName(), false, false);
        data.addAttribute(INVALIDATION_SEQ_REVALIDATION_INTERVAL, 
            SmallTimeIntervalEditor.class.getName(), false, true);
        data.addAttribute(EXTERNAL_CACHES, 
                ExternalCacheList.class.getName(), false, true);
        data.addAttribute(MAX_PAGES,
                KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(MAX_DEPENDENCIES,
                KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(GC_INTERVAL,
                SmallTimeIntervalEditor.class.getName(), false, true);
        return data;
    }

    public void reconfigure(final ConfigMBean mBean) throws HPDException {
        // Base-class attributes are applied first; each setting here changes only when the MBean
        // reports having it, and absent ones keep their current values.
        super.reconfigure(mBean);
        if (mBean.has(INVALIDATION_SEQ_REVALIDATION_INTERVAL)) {
            setInvalidationSeqRevalidationInterval(
                mBean.getIntSTI(INVALIDATION_SEQ_REVALIDATION_INTERVAL));
        }
        if (mBean.has(EXTERNAL_CACHES)) {
            // Unchecked cast: the MBean object must be a List of ExternalCache, which
            // setExternalCaches then copies into a fresh list.
            setExternalCaches((List<ExternalCache>) mBean.getObject(EXTERNAL_CACHES));
        }
    }

    protected Dao newDao() {
    	return new ObjectFactory().createDependencyManager();
    }
    
    public DependencyManagerDao getDao() {
    	// The cast holds as long as the DAO stored by the base class is the one created by newDao.
    	return (DependencyManagerDao)super.getDao();
    }
}
