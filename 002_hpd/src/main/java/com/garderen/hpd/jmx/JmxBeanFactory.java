package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.AbstractConfigurable;
import com.garderen.hpd.config.ConfigMBean;
import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.util.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * HPD MBeanFactory - creates Beans from MBeans
 * 
 * Note: MBeans and Beans are only ever {@link Configurable} Beans.
 * 
 * @see JmxFactory
 */
public class JmxBeanFactory extends DefaultListableBeanFactory {

	/**
	 * log4j logger
	 */ 
	private static final Logger log = Logger.getLogger (JmxBeanFactory.class);

	/**
	 * @return Jmx
	 */
	public Jmx getJmx () {
		// jmx can be null here if it was never set or was set to null.
		return Util.notNull ("jmx", jmx);
	}

	/**
	 * @param jmx
	 */
	public void setJmx (Jmx jmx) {
		this.jmx = jmx;
	}

	/**
	 * Jmx instance
	 */
	private Jmx jmx;

	/**
	 * Constructor
	 */
	public JmxBeanFactory (Jmx jmx) {
		super ();
		setJmx (jmx);
	}

	/**
	 * Re-register a bean definition for every ConfigMBean known to the Jmx instance
	 */
	public void reload () {
		try {
			List<ConfigMBean> mBeans = getJmx ().getConfigMBeans ();
			for (ConfigMBean mBean : mBeans) {
				String name = getJmx ().getName (mBean.getObjectName ());
				// Each definition is rebuilt from the current MBean values. A failure on any MBean
				// stops the loop and leaves earlier registrations in place.
				registerBeanDefinition (name, getBeanDefinition (name));
			}
		}
		catch (Exception e) {
			throw new HPDConfigException (e);
		}
	}

	/**
	 * @param beanName
	 * @return boolean
	 */
	public boolean containsBeanDefinition (String beanName) {
		if (log.isDebugEnabled ()) {
			log.debug ("containsBeanDefinition(" + beanName + ")");
		}
		try {
			// This answers from the Jmx instance, not from this factory's own registry. A name is
			// known whenever a ConfigMBean exists for it.
			return (getJmx ().getConfigMBean (beanName) != null);
		}
		catch (Exception e) {
			throw new HPDConfigException ("containsBeanDefinition(" + beanName + ") exception", e);
		}
	}

	/**
	 * Note: create a new BeanDefinition in memory from the Metadata of the component class and the
	 * persisted attribute values of its ConfigMBean.
	 * @param beanName
	 * @return BeanDefinition
	 * @throws BeansException
	 */
	public BeanDefinition getBeanDefinition (String beanName)
	throws BeansException {
		if (log.isDebugEnabled ()) {
			log.debug ("getBeanDefinition(" + beanName + ")");
		}
		try {
			// If no ConfigMBean exists for the name, the next line fails and the error is reported
			// as BeanCreationException.
			ConfigMBean mBean = getJmx ().getConfigMBean (beanName);
			// populate a BeanDefinition from Metadata & setter() methods
			String className = getJmx ().getClassName (mBean.getObjectName ());
			Class cls = Class.forName (className);
			// The class needs a public no-argument constructor. This instance is used only to read
			// its Metadata.
			Configurable config = (Configurable)cls.newInstance ();
			Metadata metadata = config.getMetadata ();
			Map<String,Metadata.Attribute> attributes = metadata.getAttributes ();
			RootBeanDefinition def = new RootBeanDefinition (cls, true);
			boolean logTraceEnabled = log.isTraceEnabled ();
			for (Metadata.Attribute attribute : attributes.values ()) {
				String name = attribute.getName ();
				String type = attribute.getType ();
				Object value = mBean.getObject (name);
				// Attributes that are null or not persisted are left out, so the bean keeps its
				// class defaults for them.
				if ((value != null) && attribute.isPersisted ()) {
					// special handling for Configurable objects
					if (AbstractConfigurable.isConfigurable (type)) {
						String ref = null;
						if (value instanceof String) {
							ref = (String)value;
						}
						else if (value instanceof Dao) {
							ref = ((Dao)value).getId ();							
						}
						else {
							throw new HPDException ("Invalid Configurable value: " + value);
						}
						if (logTraceEnabled) {
							log.trace ("getBeanDefinition(" + beanName + "." + name + " ref=" + ref + ")");
						}
						def.getPropertyValues ().addPropertyValue (name, new RuntimeBeanReference (ref));
					}
					// plain property values
					else {
						if (logTraceEnabled) {
							log.trace ("getBeanDefinition(" + beanName + "." + name + " value=" + value + ")");
						}
						def.getPropertyValues ().addPropertyValue (name, value);
					}
				}
			}
			return def;
		}
		catch (Exception e) {
			throw new BeanCreationException ("getBeanDefinition", e);			
		}
	}

	/**
	 * Note: this method is called on-the-fly from getBean() and *not* from BeanFactory initialization.
	 * Also, all beans need to be Configurable, otherwise the Factory's Bean methods won't work;
	 * @see AbstractBeanFactory#getBean(String)
	 * @param beanName
	 * @param mergedBeanDefinition
	 * @param args
	 * @return Object 
	 * @throws BeanCreationException 
	 */
	protected Object createBean (String beanName, RootBeanDefinition mergedBeanDefinition, Object[] args)
	throws BeanCreationException {
		if (log.isDebugEnabled ()) {
			log.debug ("createBean(" + beanName + ")");
		}
		try {
			Class cls = mergedBeanDefinition.getBeanClass ();
			// The class is instantiated directly and args is ignored. Values are applied through
			// Configurable.setProperty, not bean setters.
			Configurable config = (Configurable)cls.newInstance ();
			// The name is set before any property so it is available while properties are applied.
			config.setName (beanName);
			MutablePropertyValues mpv = mergedBeanDefinition.getPropertyValues ();
			PropertyValue[] props = mpv.getPropertyValues ();
			boolean logTraceEnabled = log.isTraceEnabled ();
			for (PropertyValue prop : props) {
				String name = prop.getName ();
				Object value = prop.getValue ();
				if (value instanceof RuntimeBeanReference) {
					String ref = ((RuntimeBeanReference)value).getBeanName ();
					if (logTraceEnabled) {
						log.trace ("createBean(" + beanName + "." + name + " ref=" + ref + ")");
					}
					// The referenced bean is obtained through getBean before this bean is
					// returned, so referenced beans are created first.
					config.setProperty (name, getBean (ref));
				}
				else {
					if (logTraceEnabled) {
						log.trace ("createBean(" + beanName + "." + name + " value=" + value + ")");
					}
					config.setProperty (name, value);
				}
			}
			return config;
		}
		catch (Exception e) {
			throw new BeanCreationException ("createBean", e);			
		}
	}

}
