/*
 * Adapts a Spring bean factory into the configuration manager's lookups, resolving Configurable
 * objects by bean name or by type. The factory arrives through the BeanFactoryAware callback
 * setBeanFactory, and both lookups read that one field, so the callback must run before either
 * lookup is used.
 */
package com.garderen.hpd.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Configuration manager which can work with Spring {@link BeanFactory}
 *
 */
public class BeanFactoryConfig
   extends AbstractConfig
   implements BeanFactoryAware {
   
   private static final Logger log
      = Logger.getLogger(BeanFactoryConfig.class);
   
   private ListableBeanFactory beanFactory;
   
   // -----------------------------------------------------------------------
   // Bean factory
   // -----------------------------------------------------------------------
   
   public ListableBeanFactory getFactory() {
      return beanFactory;
   }
      
   public void setBeanFactory(BeanFactory beanFactory) {
      // The cast means only a ListableBeanFactory is accepted; any other factory fails here with a
      // ClassCastException.
      this.beanFactory = (ListableBeanFactory) beanFactory;
   }
   
   // -----------------------------------------------------------------------
   // Lookup
   // -----------------------------------------------------------------------
   
   /*--------------------------------------------------------------*/
   /**
    * Finds a {@link Configurable} by name 
    *
    * @see Configurable#getName()
    *
    */
   public Configurable findByName(String name) {
      // A bean that exists but is not Configurable fails on the cast with a ClassCastException.
      return (Configurable) beanFactory.getBean(name);
   }

   /*--------------------------------------------------------------*/
   /**
    * Finds all {@link Configurable} beans of the given type.
    */
   public List<Configurable> findByClass(Class cls) {
      Map<String,Object> map = beanFactory.getBeansOfType(cls); 
      ArrayList<Configurable> beans = new ArrayList<Configurable>();
      // Beans of the requested type that do not implement Configurable are skipped, so the
      // returned list may be empty but is never null.
      for (Object bean: map.values()) {
         if (bean instanceof Configurable) {
            beans.add((Configurable)bean);
         }
      }
      return beans;
   }
  
}
