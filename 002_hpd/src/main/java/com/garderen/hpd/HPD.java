/*
 * Exposes beans from a Spring bean factory that is found through a singleton bean-factory locator,
 * and reads settings from a properties file on the classpath, all through static methods. Each
 * bean getter calls init first, which builds the factory once under the class lock. It tries the
 * DMC reference-factory file and falls back to the other file on a RuntimeException. shutdown
 * closes and releases that factory so the next getter builds a new one. The properties are loaded
 * on first access and cached together with a path that names where they came from, and
 * missing-property errors quote that path.
 */
package com.garderen.hpd;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.jmx.Jmx;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class HPD 
{
  public static final String BEANREFFACTORY_XML = "vgnHpdBeanRefFactory.xml";
  public static final String DMC_BEANREFFACTORY_XML = "vgnHpdDmcBeanRefFactory.xml";
  /**
   * The factory name looked up in whichever reference-factory file init ends up using.
   */
  public static final String HPD_FACTORY_NAME = "com.garderen.hpd";

  public static final String DATASOURCE_BEAN = "dataSource";
  public static final String JMX_BEAN = "jmx";
  public static final String DEPENDENCYMGR_BEAN = "dependencyMgr";
  public static final String CONFIG_BEAN = "config";
	
  /**
   * Resolved as a classpath resource by getHpdProperties, not as a file system path.
   */
  public static final String HPD_PROPERTIES_FILE = "hpd.properties";
    
  public static final String JMX_SERVICE_PATTERN_PROPERTY = "jmxServicePattern";
  public static final String LISTEN_ADDRESS_PAIRS_PROPERTY = "listenAddressPairs";
  public static final String WEBAPPCONTEXT_PROPERTY = "webAppContext";
  public static final String COM_VIGNETTE_HPD_ID_PROPERTY = "com.garderen.hpd.id";

  public static final String KEYSTORE_FILE_HPD_PROPERTY = "keystoreFile";
  public static final String KEYSTORE_PASSWORD_HPD_PROPERTY = "keystorePassword";
  public static final String ENCRYPTED_KEYSTORE_PASSWORD_HPD_PROPERTY = "encryptedKeystorePassword";
  public static final String TRUSTSTORE_FILE_HPD_PROPERTY = "truststoreFile";
  public static final String TRUSTSTORE_PASSWORD_HPD_PROPERTY = "truststorePassword";
  public static final String ENCRYPTED_TRUSTSTORE_PASSWORD_HPD_PROPERTY = "encryptedTruststorePassword";
	
  public static final String KEYSTORE_TYPE_HPD_PROPERTY = "keystoreType";
  public static final String TRUSTSTORE_TYPE_HPD_PROPERTY = "truststoreType";
  public static final String PRIVATE_KEY_PASSWORD_HPD_PROPERTY = "privateKeyPassword";
  public static final String ENCRYPTED_PRIVATE_KEY_PASSWORD_HPD_PROPERTY = "encryptedPrivateKeyPassword";
  public static final String KEY_ALIAS_HPD_PROPERTY = "keyAlias";
  public static final String KEY_MANAGER_ALGORITHM_HPD_PROPERTY = "keyManagerAlgorithm";
  public static final String TRUST_MANAGER_ALGORITHM_HPD_PROPERTY = "trustManagerAlgorithm";
  public static final String CLIENT_AUTH_HPD_PROPERTY = "clientAuth";
  public static final String VERIFY_HOSTS_HPD_PROPERTY = "verifyHosts";
  public static final String SSL_PROTOCOL_HPD_PROPERTY = "sslProtocol";
  /**
   * The standard JSSE system property names, kept beside the equivalent keys read from the
   * properties file.
   */
  public static final String KEYSTORE_FILE_SYSTEM_PROPERTY = "javax.net.ssl.keyStore";
  public static final String KEYSTORE_PASSWORD_SYSTEM_PROPERTY = "javax.net.ssl.keyStorePassword";
  public static final String TRUSTSTORE_FILE_SYSTEM_PROPERTY = "javax.net.ssl.trustStore";
  public static final String TRUSTSTORE_PASSWORD_SYSTEM_PROPERTY = "javax.net.ssl.trustStorePassword";
  public static final String KEYSTORE_TYPE_SYSTEM_PROPERTY = "javax.net.ssl.keyStoreType";
  public static final String TRUSTSTORE_TYPE_SYSTEM_PROPERTY = "javax.net.ssl.trustStoreType";

    
  /**
    * Returns the CachingContext associated with the given request.
    * 
    * @param req HttpServletRequest object
    * @return the CachingContext currently associated with this request.
    */
  public static CachingContext getCachingContext(HttpServletRequest req) {
    return CachingContextUtil.getCachingContext(req);
  }
	
  /**
   * Gets the Hpd application's DataSource object.
   * 
   * @return The DataSource.
   */
  public static DataSource getDataSource() {
    init();
    // init guarantees a non-null factory here. The cast throws ClassCastException if the bean
    // under this name has another type.
    return (DataSource) factory.getBean(DATASOURCE_BEAN);
  }
    
  /**
    * Gets the Jmx instance.
    * 
    * @return The Jmx instance.
    */
  public static Jmx getJmx() {
    init();
    return (Jmx) factory.getBean(JMX_BEAN);
  }
    
  /**
   * Gets the dependency manager, which serves as the Invalidator.
   *
   * @return The Invalidator instance.
   */
  public static Invalidator getDependencyMgr() {
    init();
    return (Invalidator) factory.getBean(DEPENDENCYMGR_BEAN);
  }

  /**
   * Gets the Config instance.
   * 
   * @return The Config instance.
   */
  public static Config getConfig() {
    init();
    return (Config) factory.getBean(CONFIG_BEAN);
  }
    
	
  /**
   * Synchronized, so concurrent first callers build the factory only once, and a call made after
   * the factory exists does nothing.
   */
  public static synchronized void init() {

    if (factory == null) {
      BeanFactoryLocator bfl;
      BeanFactoryReference bf;
      // Any RuntimeException from locating or using the DMC file switches to the non-DMC file. A
      // failure there propagates to the caller and leaves factory null.
      try {
        // attempt init for dmc
        bfl = ContextSingletonBeanFactoryLocator.getInstance(HPD.DMC_BEANREFFACTORY_XML);
        bf = bfl.useBeanFactory(HPD.HPD_FACTORY_NAME);
        factory = bf.getFactory();
      } catch (RuntimeException re) {
        // attempt init for non-dmc
        bfl = ContextSingletonBeanFactoryLocator.getInstance(HPD.BEANREFFACTORY_XML);
        bf = bfl.useBeanFactory(HPD.HPD_FACTORY_NAME);
        factory = bf.getFactory();
      }
      // Keeps the reference that was actually used, so shutdown can release the same one.
      factoryReference = bf;
    }
  }

  /**
   * Closes the factory as an application context, releases the reference taken by init and clears
   * it, so a later getter builds a fresh one. With no factory this does nothing. The cast requires
   * the factory to be an AbstractApplicationContext.
   */
  public static synchronized void shutdown() {
    if (factory != null) {
      AbstractApplicationContext ctx = (AbstractApplicationContext)factory;
      ctx.close();
      factoryReference.release();
      factoryReference = null;
      factory = null;
    }
  }
  
  public static Properties getHpdProperties() {
    
    if (hpdProperties == null) {
      try {
        PropertiesFactoryBean pfb = new PropertiesFactoryBean();
        ClassPathResource resource = new ClassPathResource(HPD_PROPERTIES_FILE);
        pfb.setLocation(resource);
        pfb.afterPropertiesSet();
        Properties props = (Properties)pfb.getObject();
        try {
          // getFile throws IOException when the resource is not a plain file, for example inside a
          // jar, and the URL string is then used as the path.
          hpdPropertiesPath = resource.getFile().getAbsolutePath();
        } catch (IOException fe) {
          // not in the file system, e.g. packaged inside a jar
          hpdPropertiesPath = resource.getURL().toString();
        }
        // Assigned last, so a non-null hpdProperties always comes with hpdPropertiesPath already
        // set.
        hpdProperties = props;
      } catch (Exception e) {
        // Covers a missing file, a read failure and a failing getURL in the inner catch, all of
        // which are reported as a config error.
        throw new HPDConfigException("Failed resolving " + HPD_PROPERTIES_FILE, e);
      }
    } 
    
    return hpdProperties;
  }
  private static Properties hpdProperties = null;
  
  public static String getHpdPropertiesPath() {
    // Called only for its side effect of loading the file, which sets hpdPropertiesPath.
    getHpdProperties();
    return hpdPropertiesPath;
  }
  private static String hpdPropertiesPath = null;
  
  public static String getProperty(String key) {
    // Returns null when the key is absent.
    return getHpdProperties().getProperty(key);
  }
  
  public static String getPropertyNotNull(String key) {
    String value = getProperty(key);
    // An empty value is rejected just like a missing one.
    if (value == null || value.length() == 0) {
      throw new HPDConfigException("Property " + key + " not defined in " + hpdPropertiesPath);
    }
    return value;
  }

  /**
   * Null until init succeeds, and null again after shutdown.
   */
  private static BeanFactory factory;
  private static BeanFactoryReference factoryReference;

}
