/*
 * Keeps a name-keyed registry of Configurable components in a Spring StaticListableBeanFactory,
 * guarded by one lock. reload() rebuilds that registry from the beans of the factory a subclass
 * supplies: it binds each component to this Config and a JMX client, registers it, calls init() on
 * the component config infos, then runs validate(). The setters add components through putAll,
 * which checks each one's type and name before registering it. Every getter reads the registry
 * under the same lock and filters by class, by the local flag or by cache name. validate()
 * enforces the allowed topology of config server, page generator, dependency manager, hosts,
 * caches, cache managers and cache readers.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.jmx.JmxClient;
import com.garderen.hpd.jmx.LocalJmx;
import com.garderen.hpd.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.util.StringUtils;

/**
 * Abstract implementation of Config that binds to a factory and
 * subscribes all its Configurable components to this Config.
 *
 */
public abstract class AbstractConfig implements Config
{
	/** logger */
	private static final Logger log = Logger.getLogger(AbstractConfig.class);

	/** whether to create a connector server. */
	private boolean createConnectorServer = false;

	/** Sets whether to create a connector server.
	 *  This property can be injected into a spring bean definition.
	 *
	 *  @param createConnectorServer whether to create
	 *                             a connector server
	 */
	public void setCreateConnectorServer(final boolean createConnectorServer) {
		this.createConnectorServer = createConnectorServer;
	}

	/**
	 * Returns whether to create a connector server.
	 */
	protected boolean isCreateConnectorServer() {
		return createConnectorServer;
	}

	/**
	 * Subclasses must override to return a method whereby a {@link ListableBeanFactory}
	 * bound to this Config is returned.
	 */
	protected abstract ListableBeanFactory getFactory();

	/**
	 * Returns an instance of JmxClient.
	 * Override this to provide a different client implementation.
	 */
	protected JmxClient getJmxClient() {
		// Each call builds a new LocalJmx, so reload() hands every component its own client, and
		// createConnectorServer() uses yet another one, unless a subclass overrides this.
		return new LocalJmx();
	}

	/**
	 * Returns the web application context,
	 * or null when there is none.
	 */
	protected String getWebAppContext() {
		// A null or empty result makes createConnectorServer() collapse the "/${webAppContext}/"
		// segment of the URL pattern to a single "/".
		return null;
	}

	/** The container of Configurable components. */
	private StaticListableBeanFactory configs = new StaticListableBeanFactory();

	/** Guards access to the container of Configurable components. */
	private final Object configsLock = new Object();

	/**
	 * Reads the current registry without locking; get() and getAllInto() call it only while
	 * holding configsLock, because reload() swaps the field.
	 */
	private StaticListableBeanFactory getConfigs()
	{
		return this.configs;
	}

	/**
	 * Holds configsLock for the whole rebuild, so lookups from other threads wait until it ends.
	 * The lock is reentrant, which lets the validate() call at the end run the synchronized
	 * getters on the same thread.
	 */
	public void reload()
	{
		synchronized (this.configsLock)
		{
			// Starts from an empty registry, so components registered earlier through put() or the
			// setters are dropped unless the factory supplies them again.
			configs = new StaticListableBeanFactory();

			final Collection beans = getFactory().getBeansOfType(Configurable.class).values();
			if (log.isTraceEnabled())
			{
				log.trace("reload() beans.size()="+beans.size());
			}
			for (Object bean : beans)
			{
				final Configurable config = (Configurable)bean;
				// The component is bound to this Config and given its JMX client before it is
				// registered under its own getName().
				config.setConfig(this);

				//subscribe and initialize components
				config.setJmx(getJmxClient());
				configs.addBean(config.getName(), config);
			}

			// call init() on all config objects once they are initialized and subscribed --
			// all the configuration should be done by now 
			final Class configInfoClasses[] = {
				HostConfigInfo.class,
				CacheConfigInfo.class,
				CacheManagerConfigInfo.class,
				CacheReaderConfigInfo.class,
				PageGenConfigInfo.class,
				DependencyManagerConfigInfo.class,
				ConfigServerConfigInfo.class
			};
			// init() runs only after every component is registered, so a component's init can look
			// up the others. It goes class by class in this listed order, and a Configurable that
			// is none of these classes never gets init(). If validate() then throws, the new
			// registry has already replaced the old one.
			for (Class configInfoClass : configInfoClasses)
			{
				final Collection configInfos = configs.getBeansOfType(configInfoClass).values();
				for (final Object bean : configInfos)
		        {
					final ComponentConfigInfo info = (ComponentConfigInfo) bean;
					info.init(); // initialize: a callback for default values, or validation
		        }
			}
			
			// validate the hpd configuration
			validate();
		}
	}

	/**
	 * Create a JMX connector server.
	 *
	 * @throws HPDException if the connector server cannot be created
	 *
	 */
	protected void createConnectorServer() throws HPDException {
		// Builds the connector URL from the config server's pattern by plain text replacement.
		// "+ssl" is removed, ${host} becomes fixed text, and ${port} becomes
		// JmxClient.defaultPort. For example, with context "app" a "/${webAppContext}/" segment
		// becomes "/app/", and with no context it becomes "/".
		final String webAppContext = getWebAppContext();
		String url = getConfigServer().getJmxServicePattern();
		url = StringUtils.replace(url, "+ssl", new String());
		url = StringUtils.replace(url, "${host}", "JMXServer-host-port-defined-in-config-file");
		url = StringUtils.replace(url, "${port}", String.valueOf(JmxClient.defaultPort));
		if (webAppContext != null && webAppContext.length() > 0) {
			url = StringUtils.replace(url, "${webAppContext}", webAppContext);
		} else {
			// Only the exact "/${webAppContext}/" form is replaced here; a placeholder without
			// both surrounding slashes stays in the URL unchanged.
			url = StringUtils.replace(url, "/${webAppContext}/", "/"); 
		}
		getJmxClient().createConnectorServer(url);
	}

	/**
	 * Returns null for an unknown name, because the NoSuchBeanDefinitionException from the
	 * registry is caught and dropped.
	 */
	private Configurable get(final String name)
	{
		synchronized (this.configsLock)
		{
			try
			{
				return (Configurable)getConfigs().getBean(name);
			}
			catch (NoSuchBeanDefinitionException ignore) {} // Ignore exceptions.  Return null;
		}

		return null;
	}

	/**
	 * Appends to the caller's list without clearing it, so a list passed twice collects
	 * duplicates. Matches include subclasses of cls, the order follows the registry's iteration,
	 * and the cast to T is unchecked.
	 */
	private <T extends Configurable> void getAllInto(final Class cls, final List<T> list)
	{
		synchronized (this.configsLock)
		{
			Util.notNull("cls", cls);
			Map configs = getConfigs().getBeansOfType(cls);
			for (Object obj : configs.values())
			{
				list.add((T)obj);
			}
		}
	}

	/**
	 * Returns the first match or null when there is none. When several components of the class are
	 * registered, which one is returned depends on registry order; validate() does not reject
	 * extras.
	 */
	private <T extends Configurable> T getSingleton(final Class t, final List<T> list)
	{
		getAllInto(t, list);

		if (list.size()>0)
		{
			return list.get(0);
		}

		return null;
	}

	private List<Configurable> getAll(final Class cls)
	{
		final List<Configurable> result = new ArrayList();

		getAllInto(cls, result);

		return result;
	}

	/** Adds a configurable component with the specified name */
	protected void put(final String name, final Configurable config)
	{
		synchronized (this.configsLock)
		{
			final Configurable existing = get(name);
			if (existing != null)
			{
				final String msg = "Config component named "+name+" of type "+config.getClass().getName() +
					" conflicts with another component of the same name and" +
					" of type "+existing.getClass().getName();
				throw new HPDConfigException(msg);
			}

			getConfigs().addBean(name, config);

			config.setConfig(this);
		}
	}

	/**
	 * Checks and registers one item at a time, so if a later item fails its type check or clashes
	 * on name, the earlier items stay registered.
	 */
	private <T extends ComponentConfigInfo> void putAll(final List<T> list, final Class required)
	{
		synchronized (this.configsLock)
		{
			//validate for compatibility
			for (final T config : list)
			{
				validate(config.getName(), config, required);
				put(config.getName(), config);
			}
		}
	}

	public Configurable findByName(final String name)
	{
		return get(name);
	}

	public List<Configurable> findByClass(final Class cls)
	{
		return getAll(cls);
	}

	/**
	 * Empty in this class; subscription requests are accepted and ignored.
	 */
	public void subscribe(final ConfigurableClient cc, final Configurable config) throws HPDException
	{
	}

	/**
	 * Empty in this class, like subscribe.
	 */
	public void unsubscribe(final ConfigurableClient cc, final Configurable config) throws HPDException
	{
	}

	/**
	 * Ensures that all combinations of cache entities are valid in the configuration.
	 */
	public void validate()
	{
		// Checks run in this order and the first failure throws HPDConfigException. For example,
		// one local cache manager, a page generator with 2 listen addresses and 2 caches pass
		// every check up to the clustered-local rule, which then rejects them.
		final List<CacheConfigInfo> caches = getCaches();

		List<CacheReaderConfigInfo> localCacheReaders = getLocalCacheReaders();
		List<CacheReaderConfigInfo> remoteCacheReaders = getRemoteCacheReaders();
		List<CacheManagerConfigInfo> localCacheManagers = getLocalCacheManagers();
		List<CacheManagerConfigInfo> remoteCacheManagers = getRemoteCacheManagers();

		// Verify that a ConfigServer has been specified
		if (getAll(ConfigServerConfigInfo.class).isEmpty())
		{
			throw new HPDConfigException("No config server specified for configuration");
		}
		
		// Verify that a PageGenerator has been specified
		if (getAll(PageGenConfigInfo.class).isEmpty())
		{
			throw new HPDConfigException("No page generator specified for configuration");
		}
		
		// Verify that a DependencyManager has been specified
		if (getAll(DependencyManagerConfigInfo.class).isEmpty())
		{
			throw new HPDConfigException("No dependency manager specified for configuration");
		}

		// Verify that hosts have been specified
		if (getAll(HostConfigInfo.class).isEmpty())
		{
			throw new HPDConfigException("No hosts specified for configuration");
		}

		// Verify that CacheManagers have been specified, and not both local and remote ones
		if ((localCacheManagers.size() == 0) && (remoteCacheManagers.size() == 0))
		{
			throw new HPDConfigException("No cache managers specified for configuration");
		}
		if ((localCacheManagers.size() > 0) && (remoteCacheManagers.size() > 0))
		{
			throw new HPDConfigException("All cache managers must be either local or remote, not both");
		}

		if (localCacheManagers.size() > 1)
		{
			throw new HPDConfigException("Only one local cache manager can be specified in a configuration");
		}

		// getPageGenerator() cannot be null here, because the page generator check above has
		// already thrown when none exists.
		if (localCacheManagers.size() > 0 && getPageGenerator().getListenAddresses().size() > 1 && caches.size() > 1)
		{
			throw new HPDConfigException("Only one cache is allowed with clustered local cache managers");
		}

		// Verify that CacheReaders have been specified, and not both local and remote ones
		if ((localCacheReaders.size() == 0) && (remoteCacheReaders.size() == 0))
		{
			throw new HPDConfigException("No cache readers specified for configuration");
		}
		if ((remoteCacheReaders.size() > 0) && (localCacheReaders.size() > 0))
		{
			throw new HPDConfigException("All cache readers must be either local or remote, not both");
		}

		// Verify that at least one cache has been specified
		if (caches.isEmpty())
		{
			throw new HPDConfigException("No caches specified for configuration");
		}
		
		//Verify that a cache is fronted by at least one CacheManager
		for (final CacheConfigInfo cache : getCaches())
		{
			if (getCacheManagersForCache(cache.getName()).size() == 0)
			{
				throw new HPDConfigException("Cache " + cache.getQuotedName() + " has no associated cache managers");
			}
		}
	}

	public ConfigServerConfigInfo getConfigServer()
	{
		// null when no config server is registered; createConnectorServer() relies on one being
		// present.
		return getSingleton(ConfigServerConfigInfo.class, new ArrayList<ConfigServerConfigInfo>());
	}

	public void setConfigServer(final ConfigServerConfigInfo configServer)
	{
		putAll(Arrays.asList(new ConfigServerConfigInfo[] {configServer}), ConfigServerConfigInfo.class);
	}

	public List<HostConfigInfo> getHosts()
	{
		final List<HostConfigInfo> result = new ArrayList<HostConfigInfo>();
		getAllInto(HostConfigInfo.class, result);
		return result;
	}

	public void setHosts(final List<HostConfigInfo> hosts)
	{
		putAll(hosts, HostConfigInfo.class);
	}

	public List<CacheConfigInfo> getCaches()
	{
		final List<CacheConfigInfo> result = new ArrayList<CacheConfigInfo>();
		getAllInto(CacheConfigInfo.class, result);
		return result;
	}

	public void setCaches(final List<CacheConfigInfo> caches)
	{
		putAll(caches, CacheConfigInfo.class);
	}

	public List<CacheManagerConfigInfo> getCacheManagers()
	{
		final List<CacheManagerConfigInfo> result = new ArrayList<CacheManagerConfigInfo>();
		getAllInto(CacheManagerConfigInfo.class, result);

		return result;
	}
	
	/**
	 * Matches managers by the name of the cache they reference, compared with equals, so cache
	 * must not be null.
	 */
	public List<CacheManagerConfigInfo> getCacheManagersForCache(final String cache)
	{
		List<CacheManagerConfigInfo> all = getCacheManagers();
		List<CacheManagerConfigInfo> forCache = new ArrayList<CacheManagerConfigInfo>(all.size());
		for(CacheManagerConfigInfo config : all)
		{
			if (cache.equals(config.getCache().getName()))
			{
				forCache.add(config);
			}
		}
		return forCache;
	}

	/**
	 * Together with getRemoteCacheManagers this splits all cache managers by isLocal(); each
	 * manager lands in exactly one of the two lists.
	 */
	public List<CacheManagerConfigInfo> getLocalCacheManagers()
	{
		final List<CacheManagerConfigInfo> list = new ArrayList<CacheManagerConfigInfo>();
		getAllInto(CacheManagerConfigInfo.class, list);

		final List<CacheManagerConfigInfo> result = new ArrayList(list.size());
		for (final CacheManagerConfigInfo ci : list)
		{
			if (ci.isLocal())
			{
				result.add(ci);
			}
		}

		return result;
	}

	public List<CacheManagerConfigInfo> getRemoteCacheManagers()
	{
		final List<CacheManagerConfigInfo> list = new ArrayList<CacheManagerConfigInfo>();
		getAllInto(CacheManagerConfigInfo.class, list);

		final List<CacheManagerConfigInfo> result = new ArrayList(list.size());
		for (final CacheManagerConfigInfo ci : list)
		{
			if (!ci.isLocal())
			{
				result.add(ci);
			}
		}

		return result;
	}

	public void setCacheManagers(final List<CacheManagerConfigInfo> cacheManagers)
	{
		putAll(cacheManagers, CacheManagerConfigInfo.class);
	}

	/**
	 * Same local/remote split as the cache manager lists, applied to cache readers.
	 */
	public List<CacheReaderConfigInfo> getRemoteCacheReaders()
	{
		final List<CacheReaderConfigInfo> list = new ArrayList<CacheReaderConfigInfo>();
		getAllInto(CacheReaderConfigInfo.class, list);

		final List<CacheReaderConfigInfo> result = new ArrayList(list.size());
		for (final CacheReaderConfigInfo ci : list)
		{
			if (!ci.isLocal())
			{
				result.add(ci);
			}
		}

		return result;
	}

	public List<CacheReaderConfigInfo> getLocalCacheReaders()
	{
		final List<CacheReaderConfigInfo> list = new ArrayList<CacheReaderConfigInfo>();
		getAllInto(CacheReaderConfigInfo.class, list);

		final List<CacheReaderConfigInfo> result = new ArrayList(list.size());
		for (final CacheReaderConfigInfo ci : list)
		{
			if (ci.isLocal())
			{
				result.add(ci);
			}
		}

		return result;
	}

	public void setCacheReaders(final List<CacheReaderConfigInfo> cacheReaders)
	{
		putAll(cacheReaders, CacheReaderConfigInfo.class);
	}

	public PageGenConfigInfo getPageGenerator()
	{
		return getSingleton(PageGenConfigInfo.class, new ArrayList<PageGenConfigInfo>());
	}

	public void setPageGenerator(final PageGenConfigInfo pageGenerator)
	{
		putAll(Arrays.asList(new PageGenConfigInfo[] {pageGenerator}), PageGenConfigInfo.class);
	}

	public ComponentConfigInfo getComponent(final String name)
	{
		return (ComponentConfigInfo)findByName(name);
	}

	public DependencyManagerConfigInfo getDependencyManager()
	{
		return getSingleton(DependencyManagerConfigInfo.class, new ArrayList<DependencyManagerConfigInfo>());
	}

	public void setDependencyManager(final DependencyManagerConfigInfo dependencyManager)
	{
		putAll(Arrays.asList(new DependencyManagerConfigInfo[] {dependencyManager}), DependencyManagerConfigInfo.class);
	}

	/**
	 * The system property com.garderen.hpd.id, when set, picks the component by name. Otherwise
	 * the first local cache manager in registry order is used. The result is null when no
	 * component matches, and a named component that is not a CacheManagerConfigInfo makes the cast
	 * throw ClassCastException.
	 */
	public CacheManagerConfigInfo getCacheManager()
	{
		CacheManagerConfigInfo cacheManagerConfigInfo = null;
		final String cacheMgrName = System.getProperty("com.garderen.hpd.id");

		// if cache manager id has not been specified on command line, find local cache manager
		if (cacheMgrName == null)
		{
			final List<CacheManagerConfigInfo> list = new ArrayList<CacheManagerConfigInfo>();
			getAllInto(CacheManagerConfigInfo.class, list);
			for (final CacheManagerConfigInfo next : list)
			{
				if (next.isLocal())
				{
				  cacheManagerConfigInfo = next;
				  break;
				}
			}
		}
		// else, find cache manager matching cacheManagerId specified on command line
		else
		{
			// An unknown id yields null, because findByName() returns null for unregistered names.
			cacheManagerConfigInfo = (CacheManagerConfigInfo) getComponent(cacheMgrName);
		}

		return cacheManagerConfigInfo;
	}

	/**
	 * Returns readers of both kinds; use the local or remote variants to filter.
	 */
	public List<CacheReaderConfigInfo> getAllCacheReaders()
	{
		final List<CacheReaderConfigInfo> result = new ArrayList<CacheReaderConfigInfo>();
		getAllInto(CacheReaderConfigInfo.class, result);

		return result;
	}
	
	/**
	 * Same name-based filtering as getCacheManagersForCache, over remote readers only.
	 */
	public List<CacheReaderConfigInfo> getRemoteCacheReadersForCache(final String cache)
	{
		List<CacheReaderConfigInfo> all = getRemoteCacheReaders();
		List<CacheReaderConfigInfo> forCache = new ArrayList<CacheReaderConfigInfo>(all.size());
		for(CacheReaderConfigInfo config : all)
		{
			if (cache.equals(config.getCache().getName()))
			{
				forCache.add(config);
			}
		}
		return forCache;
	}
	
	public List<CacheReaderConfigInfo> getLocalCacheReadersForCache(final String cache)
	{
		List<CacheReaderConfigInfo> all = getLocalCacheReaders();
		List<CacheReaderConfigInfo> forCache = new ArrayList<CacheReaderConfigInfo>(all.size());
		for(CacheReaderConfigInfo config : all)
		{
			if (cache.equals(config.getCache().getName()))
			{
				forCache.add(config);
			}
		}
		return forCache;
	}

	/**
	 * Returns null when no host has this name and throws HPDConfigException when two or more share
	 * it; for example, two hosts both named "a" make a lookup of "a" fail rather than pick one.
	 */
	public HostConfigInfo getHostByHostName(final String hostName) throws HPDConfigException
	{
		HostConfigInfo uniqueHost = null;

		final List<HostConfigInfo> hosts = getHosts();
		for (final HostConfigInfo host : hosts)
	    {
	    	if (host.getHostName().equals(hostName) )
	    	{
	    		if (uniqueHost == null)
	    		{
	    			uniqueHost = host;
	    		}
	    		else
	    		{
	    			throw new HPDConfigException("Ambiguous hostName " + hostName);
	    		}
	    	}
	    }

		return uniqueHost;
	}

	/**
	 * Rejects a component whose class is not requiredClass or a subclass of it. For example, a
	 * HostConfigInfo passed to setPageGenerator is logged and refused with HPDConfigException
	 * before anything is registered for it.
	 */
	private void validate(final String name, final Configurable config, final Class requiredClass)
	{
		Util.notNull("name", name);
		Util.notNull("config", config);
		Util.notNull("requiredClass", requiredClass);

		if (!requiredClass.isAssignableFrom(config.getClass()))
		{
			final String msg = "ConfigInfo bean named " + config.getName() + " is an instance of " +
				config.getClass().getName() + " that is not compatible with " + requiredClass.getName() +
				" and therefore cannot serve as a "+name;
			log.error(msg);
			throw new HPDConfigException(msg);
		}

	}
}
